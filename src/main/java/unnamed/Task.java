/*
 * A Runnable that MainActivity posts to run one of its static steps later. The kind picks the step
 * and a and b are its arguments, so each Task must be built with the argument types its kind
 * expects.
 */
package unnamed;

import com.zalvidor.app.MainActivity;

import java.util.List;

/** MainActivity's posted work: 1 replies with a list, 2 lists the apps, 3 replies with an error text. */
public final class Task implements Runnable {
    private final int kind;
    private final Object a;
    private final Object b;

    public Task(int kind, Object a, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public void run() {
        // The casts are unchecked until run, so a Task built with the wrong argument types fails
        // with ClassCastException only when it runs.
        switch (kind) {
            case 1:
                MainActivity.replyList((MethodResult) a, (List) b);
                break;
            case 2:
                MainActivity.listApps((MainActivity) a, (MethodResult) b);
                break;
            // Every kind other than 1 and 2 lands here, and b must then be a String.
            default:
                MainActivity.replyWith((MethodResult) a, (String) b);
                break;
        }
    }
}
