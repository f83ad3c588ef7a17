/*
 * A thread that prints a line to standard output every five seconds until it is interrupted, then
 * prints a notice and ends; main does nothing.
 */
package IF;

public class Impresion extends Thread {

    @Override
    public void run() {
        try {
            while (true) {
                System.out.println("Child Thread executing");
                Thread.sleep(5000);
            }
        } catch (InterruptedException e) {
            System.out.println("InterruptedException occur");
        }
    }

    public static void main(String args[]) {
       
    }
}
