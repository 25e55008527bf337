/*
 * Thread that makes its owner QWERTY screen current on the owner's display.
 */
package Application;

class OpenKeyboardThread extends Thread {
    QWERTY owner;

    public void run() {
        owner.getDisplay().setCurrent(owner);
    }
}
