/*
 * Holds a shared static array of Particle objects and an int count beside it.
 */
package unnamed;

public final class EntityHolder
{
	/**
	 * 碎片对象
	 */
	static Particle[] entities;

	/**
	 * 碎片对象计数
	 */
	static int entityCount;
}
