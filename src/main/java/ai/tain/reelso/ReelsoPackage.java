/*
 * Registers the app's two native modules, the widget data module and the Zendesk support module,
 * with React Native, along with one view manager for the aspect-ratio crop view. Each call builds
 * new instances bound to the context it is given.
 */
package ai.tain.reelso;

import ai.tain.reelso.aspectratiocrop.AspectRatioCropViewManager;
import ai.tain.reelso.widget.WidgetModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's native modules and views for React Native; the app lists it among its packages.
 */
public class ReelsoPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list, so React Native receives exactly these two
        // modules.
        return Arrays.asList(new WidgetModule(reactContext), new ZendeskSupportModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new AspectRatioCropViewManager());
    }
}
