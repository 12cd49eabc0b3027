/*
 * Holds one integer resource id as a compile-time constant.
 */
package app.resource;

public final class ResourceIds {

	public static final int resourceId = 2131297006;
}
