/**
 * Holds a media link and its like or comment count; compareTo puts larger counts first, so
 * Collections.sort orders a list from most to least.
 */
public class ImageData implements Comparable<ImageData>
{
	String url;
	int likesOrComments;
	
	public ImageData(String url, int likesOrComments)
	{
		this.url = url;
		this.likesOrComments = likesOrComments;
	}//end ImageData
	
	public int compareTo(ImageData id)
	{
		if(id.likesOrComments == this.likesOrComments) return 0;
		else if(id.likesOrComments > this.likesOrComments) return 1;
		else return -1;
	}//end compareTo
}//end class ImageData
