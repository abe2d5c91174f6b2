/*
 * Stand-in for the ActiveAndroid application base class, which no registry here serves: it sets up
 * no database and behaves as a plain android.app.Application.
 */
package com.activeandroid.app;

public class Application extends android.app.Application {
}
