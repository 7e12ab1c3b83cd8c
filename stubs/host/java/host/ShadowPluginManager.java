/*
 * The host's part in the plug-in stand-in (stubs/java com.morgoo.droidplugin.pm.PluginManager): on a
 * phone, DroidPlugin's package-manager hook makes the app's own package manager answer for the
 * plug-ins it installed. Here, under Robolectric, each package that the stand-in installs is
 * registered with Robolectric's package manager as its APK's manifest declares it (activities and
 * their intent filters, the launcher among them), so getLaunchIntentForPackage finds it. Named in
 * src/test/resources/robolectric.properties, so that every test and the start command have it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.RemoteException;

import com.morgoo.droidplugin.pm.PluginManager;

import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPackageParser;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(PluginManager.class)
public class ShadowPluginManager {

    @RealObject
    private PluginManager realManager;

    @Implementation
    protected int installPackage(String path, int flags) throws RemoteException {
        int result = reflector(PluginManagerReflector.class, realManager).installPackage(path, flags);
        if (result == PluginManager.INSTALL_SUCCEEDED) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addPackageInternal(ShadowPackageParser.callParsePackage(Paths.get(path)));
        }
        return result;
    }

    @ForType(PluginManager.class)
    interface PluginManagerReflector {
        @Direct
        int installPackage(String path, int flags);
    }
}
