/*
 * Keeps a fixed-point camera orientation, where 0x100000 is the same scale DataTable uses for
 * fixed values, so the up vector is one unit along y.
 */
package unnamed;

public class Camera
{
	private FixedVec3 position = new FixedVec3(0x100000, 0, 0);

	public FixedVec3 transform = new FixedVec3(0, 0, -0x100000);

	/**
	 * Up vector
	 */
	private static FixedVec3 offset = new FixedVec3(0, 1048576, 0);

	/**
	 * Target
	 */
	public FixedVec3 target = new FixedVec3();

	/**
	 * State
	 */
	public int state = -1;

	private static FixedVector stepper;

	static
	{
		new FixedVec3();
		new FixedVec3();
		new FixedVec3();
		stepper = new FixedVector();
	}

	public Camera()
	{
	}

	public void update(long deltaTime)
	{
	}

	/**
	 * The new transform, minus the target and normalised, becomes the view direction; position
	 * receives the normalised cross product of that direction with the up vector.
	 */
	public final void setTransform(long azimuth, long elevation, long camera_radius)
	{
		transform.set(azimuth, elevation, camera_radius);

		transform.subtract(target);
		transform.normalize();

		position.copyFrom(transform.cross(offset));
		position.normalize();

		long sky_azimuth = MathUtil.atan2(transform.z, transform.x);
		stepper.set(transform.x, transform.z);
		long pholder = stepper.length();
		long sky_elevation = MathUtil.atan2(transform.y, pholder);
	}
}
