/*
 * Application subclass that adds nothing to what BaseApplication provides.
 */
package com.veldetro.apk;

import effects.BaseApplication;

public class Primary extends BaseApplication
{
}
