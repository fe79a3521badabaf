/*
 * Supplies one shared latch whose isOpen always returns true; the other methods keep the interface
 * defaults.
 */
package org.melleno.quickrun.exec;

/* package */ class Latches {

    private static SelectableLatch OPEN_LATCH = new SelectableLatch() {

        @Override
        public boolean isOpen() {
            return true;
        }
    };

    public static SelectableLatch openLatch() {
        return OPEN_LATCH;
    }
}
