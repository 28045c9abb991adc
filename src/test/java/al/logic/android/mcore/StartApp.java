/*
 * Builds the activity that the package's launcher intent names and prints its view tree as
 * indented text. If a user system property is set, it also signs in, builds MenuActivity from the
 * started intent, and prints that screen and the collected dialog messages. Printing walks the
 * views recursively. A text view gives its text and hint, a list gives its adapter rows, and any
 * other group prints its children one level deeper.
 */
package al.logic.android.mcore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric against the report server's stand-in and prints its screens; not
 * part of the test command (README: mvn -q test -Dtest=StartApp). With -Duser= and -Dpassword= it
 * also signs in and prints the report menu.
 */
public class StartApp extends AppTestCase {

    @Test
    public void run() throws Exception {
        // The first screen is found from the package's launcher entry, so the class to start is
        // not written into the code.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity login = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        print(login);
        // Only user decides whether to continue; password may be null when -Dpassword is left out.
        String user = System.getProperty("user"), password = System.getProperty("password");
        if (user == null)
            return;
        LoginActivity form = signIn(user, password, false);
        Intent menu = shadowOf(form).getNextStartedActivity();
        // No started intent means the sign-in was refused, and the latest toast says why.
        if (menu == null) {
            System.out.println("Sign-in refused: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            return;
        }
        MenuActivity menuActivity = Robolectric.buildActivity(MenuActivity.class, menu).setup().get();
        // The menu page is allowed to finish loading before it is printed, so its rows and
        // messages are in place.
        finishPage(menuActivity);
        print(menuActivity);
        System.out.println("Messages: " + dialogMessages());
    }

    public static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "");
    }

    public static void print(View view, String indent) {
        // Buttons and edit fields are TextView subclasses, so they print here too; a hint is added
        // in brackets when present.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null ? " [" + text.getHint() + "]" : ""));
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Rows are read from the adapter rather than from child views, so every item prints
            // through its toString, not only the laid-out ones.
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                System.out.println(indent + "row " + i + ": " + list.getAdapter().getItem(i));
        }
        // ListView is left out of the recursion so its rows are not printed a second time through
        // its children.
        if (view instanceof ViewGroup && !(view instanceof ListView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
