package com.quateria.aicontrol;

/*
 Permission name for JPush messages, in the form
 "<packageName>.permission.JPUSH_MESSAGE".
 */
public final class Manifest {

	public static final class permission {

		/**
		 * Must match the custom permission declared in the app manifest, or senders of the
		 * broadcasts cannot be matched against it.
		 */
		public static final String JPUSH_MESSAGE = "com.quateria.aicontrol.permission.JPUSH_MESSAGE";

	}

}
