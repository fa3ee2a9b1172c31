/*
 * Holds a named media path and owning parser; .wmv becomes .mp4 in the path.
 */
package scene;

public class MediaRef {
	public String name;
	public String path;

	public CharacterParser owner;
	
	public MediaRef(String name, String path, CharacterParser owner) {
		this.name = name;
		this.path = path.replace(".wmv",".mp4");
		this.owner = owner;
	}
}
