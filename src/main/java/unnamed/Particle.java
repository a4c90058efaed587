package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A particle.
 * 
 */
public final class Particle {

	/* Particle position */
	int x, y;

	/* Particle images */
	Image image;

	/* Image dimensions */
	int halfWidth, height;

	/* Particle age */
	int age;

	/* Fade-in timer */
	int fade;

	/* Particle death */
	boolean dead;

	public Particle(Image image) {
		// Initialize particle
		reset(image);
	}

	/**
	 * Reset a particle.
	 */
	public final void reset(Image image) {
		this.image = image;
		this.halfWidth = image.getWidth() / 2;
		this.height = image.getHeight();
		this.age = 0;

		this.dead = false;
		this.fade = 0;

		// x falls in [w/12, w/12 + 3w/4). Division binds before addition, so y falls in [5h/8,
		// 5h/8 + h/4); h 320 gives 200..279.
		this.x = GameCanvas2.screenWidth / 12
				+ Math.abs(WeatherEffect.random.nextInt() % (GameCanvas2.screenWidth * 3 / 4));
		this.y = GameCanvas2.screenHeight * 5 / 8
				+ Math.abs(WeatherEffect.random.nextInt() % GameCanvas2.screenHeight / 4);

	}
}
