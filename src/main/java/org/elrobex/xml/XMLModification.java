/*
 * An abstract undoable change carries up to five untyped slots that are filled by the constructor
 * and read back through getters. Subclasses implement undo and redo from them; e.g. XMLAttributeNS
 * passes (new, old) and undo restores slot two.
 */
package org.elrobex.xml;

public abstract class XMLModification {
    /**
     * Slots are set only by the constructors; any a constructor does not take stay null.
     */
    private Object one = null;
    private Object two = null;
    private Object three = null;
    private Object four = null;
    private Object five = null;

    public Object getObjectOne() { return one; }
    public Object getObjectTwo() { return two; }
    public Object getObjectThree() { return three; }
    public Object getObjectFour() { return four; }
    public Object getObjectFive() { return five; }

    public abstract void undo();

    public abstract void redo();

    public XMLModification() {}

    public XMLModification(Object one) {
        this.one = one;
    }
    public XMLModification(Object one,Object two) {
        this.one = one;
        this.two = two;
    }
    public XMLModification(Object one,Object two,Object three) {
        this.one = one;
        this.two = two;
        this.three = three;
    }
    public XMLModification(Object one,Object two,Object three,Object four) {
        this.one = one;
        this.two = two;
        this.three = three;
        this.four = four;
    }
    public XMLModification(Object one,Object two,Object three,Object four,Object five) {
        this.one = one;
        this.two = two;
        this.three = three;
        this.four = four;
        this.five = five;
    }
}
