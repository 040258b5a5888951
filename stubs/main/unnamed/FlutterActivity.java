// Stand-in for the Flutter embedding (not served): the activity that hosts the Dart UI.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

/** Creates its engine when it is created and hands it to configureFlutterEngine. */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /** Where the app sets up its channels; the stand-in registers no plugins. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
