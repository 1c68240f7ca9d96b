package org.elrobex.gui.zoom;

/**
 * Hears the layers of a ZoomMaster being added, removed and exposed again.
 */
public interface ZoomListener {
    public void zoomLayerAdded(ZoomMaster zoomer, ZoomLayerPanel layer);
    public void zoomLayerRemoved(ZoomMaster zoomer, ZoomLayerPanel layer);
    public void zoomLayerExposed(ZoomMaster zoomer, ZoomLayerPanel layer);
}
