/*
 * Opens a screen chosen by its simple class name, using reflection. open turns the name into a
 * class in the page package. It builds that class with the hosting MainActivity and a parameter
 * map, then calls the class's no-argument init method. Any reflection failure is only logged, so
 * the caller gets no sign that the page did not open.
 */
package com.cyvovo.tvclient.engine;

import com.cyvovo.tvclient.MainActivity;
import com.cyvovo.tvclient.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Map;

public class PageController {
	
    private static final String TAG = "PageController";
    
    private static PageController controller;
    
    private String packageClassName = "com.cyvovo.tvclient.page.{0}";
    
    private PageController() { }
    
    public static PageController getInstance() {
        return controller == null ? new PageController() : controller;
    }
    
    public void open(String className, MainActivity parent, Map<String, Object> param) {
    	try {
    		// For example, className "LoginPage" becomes "com.cyvovo.tvclient.page.LoginPage".
    		String fullClassName = MessageFormat.format(packageClassName, className);
    		Logger.d(TAG, fullClassName);
    		Class<?> classType = Class.forName(fullClassName);
    		// getConstructor finds only public constructors, so each page needs a public
    		// (MainActivity, Map) constructor.
    		Object page = classType.getConstructor(MainActivity.class, Map.class).newInstance(parent, param);
    		// getDeclaredMethod looks only at methods declared on the page class itself, so an
    		// init inherited from a superclass is not found.
    		Method method = classType.getDeclaredMethod("init");
    		method.invoke(page);
    	} catch (IllegalArgumentException e) {
    		Logger.d(TAG, e.getMessage());
    	} catch (ClassNotFoundException e) {
    		Logger.d(TAG, e.getMessage());
    	} catch (InstantiationException e) {
    		Logger.d(TAG, e.getMessage());
    	} catch (IllegalAccessException e) {
    		Logger.d(TAG, e.getMessage());
    	} catch (InvocationTargetException e) {
    		Logger.d(TAG, e.getMessage());
    	} catch (NoSuchMethodException e) {
    		Logger.d(TAG, e.getMessage());
    	}
    }
}
