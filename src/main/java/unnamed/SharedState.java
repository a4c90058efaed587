/*
 * Holds a package-visible static sprite array and count, shared without instances.
 */
package unnamed;

public final class SharedState {
	  static FlyingObject[] sprites;
	  static  int spriteCount;      
	  
	  public SharedState(){
		  
	  }
}
