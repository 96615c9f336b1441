/*
 * Drives the app from its launch intent through Robolectric. The two audio services are built
 * first and registered as the binders a screen's bind request returns. Then the launcher activity
 * is set up, its list is found by walking the view tree, and its entries are printed and drawn to
 * a PNG. Each row is then clicked in turn: the started intent is checked against the expected
 * screen, that screen is set up and its Up item clicked, and it is destroyed before the next row,
 * so one screen is live at a time.
 */
package net.mivorio.dev715649.app1007750;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the launcher opens from the launcher intent, lists the four screens and opens each
 * one tapped; Up returns to it. Run alone (see README), it prints the titles and saves a
 * screenshot to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test
    public void launcherListsAndOpensEveryScreen() throws Exception {
        // getLaunchIntentForPackage returns null when the package declares no launcher activity,
        // so the assertion below fails if the manifest lacks one.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.mivorio.dev715649.app1007750");
        assertNotNull(launch);
        // As the system would, the screens' bindings reach the services themselves.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The player is registered under its start action and the cache under an intent with no
        // action; bindService sets each intent's component before registering it.
        bindService(new Intent("net.mivorio.dev715649.app1007750.audio.action.START"), AudioService.class, player);
        bindService(new Intent(), AudioCacheService.class, cache);
        // setup() takes the activity through create, start, resume and visible, so the list has
        // laid-out children before it is read, clicked and drawn.
        Activity000 launcher = Robolectric.buildActivity(Activity000.class, launch).setup().get();
        // findList returns null when the tree holds no ListView, and the next line would then
        // throw.
        ListView list = findList(launcher.getWindow().getDecorView());
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            System.out.println("Launcher entry: " + list.getAdapter().getItem(i));
        }
        saveScreenshot(launcher.getWindow().getDecorView(), new File("target/launcher.png"));

        // Order matters: clicking row i must start screens[i], so this array follows the
        // launcher's row order.
        Class<?>[] screens = {Audio567658.class, Audio567659.class, Audio567660.class, Website761258.class};
        for (int i = 0; i < screens.length; i++) {
            // performItemClick takes the row's view, which exists only for rows already laid out;
            // position and id are both passed as i.
            list.performItemClick(list.getChildAt(i), i, i);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // start caused by its own click.
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup();
            Activity screen = controller.get();
            // Runs work the screen posted to the main looper during startup before its title is
            // read.
            ShadowLooper.idleMainLooper();
            assertTrue(screen.getTitle().length() > 0);
            // Up goes back to the launcher, screen 000.
            shadowOf(screen).clickMenuItem(android.R.id.home);
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
            // Taking the screen through pause, stop and destroy here keeps it from living on while
            // the next row is tested.
            controller.pause().stop().destroy();
        }
        // The services are destroyed only after every screen has been closed.
        player.onDestroy();
        cache.onDestroy();
    }

    /**
     * Sets the component on the caller's intent in place, then registers the binder that the
     * service's own onBind returns for that intent, so a screen binding with an equal intent gets
     * the real binder.
     */
    private static void bindService(Intent intent, Class<?> serviceClass, android.app.Service service) {
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), serviceClass);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent.setComponent(name), name, service.onBind(intent));
    }

    /**
     * Depth first, in child order: returns the first ListView found, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void saveScreenshot(View root, File file) throws Exception {
        // createBitmap rejects a zero width or height, so Math.max keeps a view that has no size
        // yet from throwing; the screenshot is then a single pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target directory when it is absent; the parent is never null here because
        // the path names a directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
