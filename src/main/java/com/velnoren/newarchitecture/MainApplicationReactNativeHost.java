/*
 * Sets up the React Native host. Developer support is off. The package list is the autolinked
 * PackageList plus JsBundleUpdatePackage and JPackage. "index" is the JS entry module, and a
 * TurboModule delegate builder is supplied. The JSI module package provides one module, a Fabric
 * UIManager, built from core and app component registries and the instance manager's view
 * managers.
 */
package com.velnoren.newarchitecture;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.FabricJSIModuleProvider;
import com.facebook.react.fabric.ReactNativeConfig;
import com.facebook.react.uimanager.ViewManagerRegistry;
import com.velnoren.JPackage;
import com.velnoren.JsBundleUpdatePackage;
import com.velnoren.newarchitecture.components.MainComponentsRegistry;
import com.velnoren.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;

import java.util.ArrayList;
import java.util.List;

public class MainApplicationReactNativeHost extends ReactNativeHost {
  public MainApplicationReactNativeHost(Application application) {
    super(application);
  }

  @Override
  public boolean getUseDeveloperSupport() {
    // Always false, so this host runs without developer support.
    return false;
  }

  @Override
  protected List<ReactPackage> getPackages() {
    // Takes the autolinked packages and adds the app's own two packages to the end of that list.
    List<ReactPackage> packages = new PackageList(this).getPackages();
    packages.add(new JsBundleUpdatePackage());
    packages.add(new JPackage());
    return packages;
  }

  @Override
  protected String getJSMainModuleName() {
    // The module name the host loads as the JS entry point.
    return "index";
  }

  @Override
  protected ReactPackageTurboModuleManagerDelegate.Builder getReactPackageTurboModuleManagerDelegateBuilder() {
    // Supplies the builder for the app's TurboModule manager delegate.
    return new MainApplicationTurboModuleManagerDelegate.Builder();
  }

  @Override
  protected JSIModulePackage getJSIModulePackage() {
    // The returned list always holds exactly one spec, the Fabric UIManager.
    return new JSIModulePackage() {
        @Override
        public List<JSIModuleSpec> getJSIModules(
                final ReactApplicationContext reactApplicationContext,
                final JavaScriptContextHolder jsContext) {
            final List<JSIModuleSpec> specs = new ArrayList<>();

            specs.add(new JSIModuleSpec() {
                @Override
                public JSIModuleType getJSIModuleType() {
                    return JSIModuleType.UIManager;
                }

                @Override
                public JSIModuleProvider<UIManager> getJSIModuleProvider() {
                    // Core components are registered first and the app's own components after
                    // them. Both go into the same factory before it is handed to the provider.
                    ComponentFactory componentFactory = new ComponentFactory();
                    CoreComponentsRegistry.register(componentFactory);

                    // Register the app's own Fabric components.
                    MainComponentsRegistry.register(componentFactory);

                    // Fabric needs to know which type of ViewManager is needed to create a
                    // component with a given name.
                    ReactInstanceManager reactInstanceManager = getReactInstanceManager();
                    // getOrCreateViewManagers builds the view managers for this context if none
                    // exist yet. The registry wraps them so Fabric can find one by component name.
                    ViewManagerRegistry viewManagerRegistry =
                            new ViewManagerRegistry(
                                    reactInstanceManager.getOrCreateViewManagers(
                                            reactApplicationContext));

                    // Builds the Fabric UIManager provider from the context, the filled factory,
                    // the default config and the view manager registry.
                    return new FabricJSIModuleProvider(
                            reactApplicationContext,
                            componentFactory,
                            ReactNativeConfig.DEFAULT_CONFIG,
                            viewManagerRegistry);
                }
            });

            return specs;
        }
    };
  }
}
