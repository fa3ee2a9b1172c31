/*
 * Data holder grouping profile entries under a section's id, school, country, name.
 */
package portfolio;

import java.util.ArrayList;

public class PortfolioSection {

	public int id;
	public String school;
	public String country;
	public String name;
	public ArrayList<PortfolioEntry> profiles;
	
}
