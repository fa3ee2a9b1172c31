package portfolio;

import java.util.ArrayList;

public class PortfolioSection {

	public int sequence;
	public String date;
	public String commentCount;
	public String thumbUrl;
	public ArrayList<PortfolioEntry> profiles;
	
}
