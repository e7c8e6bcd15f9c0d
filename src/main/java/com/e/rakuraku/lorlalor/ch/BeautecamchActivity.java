/*
 * Declares the app's root Titanium activity, inheriting all behaviour from TiRootActivity
 * unchanged.
 */
package com.e.rakuraku.lorlalor.ch;

import org.appcelerator.titanium.TiRootActivity;

public final class BeautecamchActivity extends TiRootActivity
{
}
