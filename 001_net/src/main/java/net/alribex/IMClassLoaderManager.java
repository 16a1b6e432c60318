/*
 * Loads classes either through the ordinary Class.forName lookup or through a JarClassLoader kept
 * per component name. The component overloads first fetch the loader registered under that name.
 * On first use they create one and register it, so JclContext.get finds it on later calls. They
 * add the given jar or jars only when the requested class's resource has not yet been loaded by
 * that loader, and then ask the loader for the class.
 */
package net.alribex;

import java.net.URL;
import java.util.List;

import org.xeustechnologies.jcl.JarClassLoader;
import org.xeustechnologies.jcl.context.JclContext;

public class IMClassLoaderManager {
    
    private static final IMClassLoaderManager instance = new IMClassLoaderManager();
    
    private IMClassLoaderManager() {
    }
    
    public static IMClassLoaderManager getInstance() {
        return instance;
    }
    
    public Class<?> loadClass(String className) throws ClassNotFoundException {
        Class c = IMConfiguration.class;
        return Class.forName(className);
    }
    
    @SuppressWarnings("rawtypes")
	public Class<?> loadClass(String className, String componentName, URL jarURL) throws ClassNotFoundException {
        JarClassLoader jcl = JclContext.get(componentName);
        if (jcl == null) {
	        jcl = new JarClassLoader();
	        JclContext jclContext = new JclContext();
	        jclContext.addJcl(componentName, jcl);
        }
        // A class name such as a.b.C is looked up as the resource a/b/C.class, so jars are not
        // added again once this loader holds that class.
        if (! jcl.getLoadedResources().containsKey(className.replace(".", "/") + ".class")) {
	        jcl.add(jarURL);
        }
        return jcl.loadClass(className);
    }

    @SuppressWarnings("rawtypes")
	public Class<?> loadClass(String className, String componentName, List<URL> jarsURLs) throws ClassNotFoundException {
        JarClassLoader jcl = JclContext.get(componentName);
        if (jcl == null) {
	        jcl = new JarClassLoader();
	        JclContext jclContext = new JclContext();
	        jclContext.addJcl(componentName, jcl);
        }
        if (! jcl.getLoadedResources().containsKey(className.replace(".", "/") + ".class")) {
	        for (URL dependencyURL : jarsURLs) {
	            jcl.add(dependencyURL);
	        }
        }
        return jcl.loadClass(className);
    }
}
