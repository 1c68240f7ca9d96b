package org.elrobex.gui.zoom;

/**
 * A ZoomListener that ignores every event, so a subclass overrides only the ones it needs.
 */
public class ZoomAdapter implements ZoomListener {
    public void zoomLayerAdded(ZoomMaster zoomer, ZoomLayerPanel layer) {}
    public void zoomLayerRemoved(ZoomMaster zoomer, ZoomLayerPanel layer) {}
    public void zoomLayerExposed(ZoomMaster zoomer, ZoomLayerPanel layer) {}
}
