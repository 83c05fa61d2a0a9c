/*
 * Lists base names, without file extensions, for the image and sound resources in two public
 * static final string arrays.
 */
package unnamed;

public final class ResourceNames
{	
	// Image names
	public static final String[] imageNames = new String[] {
		("cards1"),
		("cards2"),
		("side"),
		("ugol"),
		("cursor"),
		("board"),
		("fishki")
	};
	
	// Sound names
	public static final String[] soundNames = new String[] {
		("music"),
		("getcard"),
		("confirm"),
		("error"),
		("winround"),
		("winmatch")
	};
	
}// End class ResourceNames
