/*
 * Holds one report entry: a title in each of two languages, a category, a type
 * string, an extra value and a rank. parse and serialize convert it to and from six
 * semicolon-separated fields. compareReports puts fixed types ahead of ranked ones, and
 * getLocalizedTitle picks a title from the saved user_lang preference.
 */
package al.logic.android.mcore;

import android.content.Context;
import android.preference.PreferenceManager;

public class Report {

	public String albanianTitle;
	public String englishTitle;
	public String category;
	public String type;
	public String extra;
	public int rank;
	public String cachedTitle;
	public Report(String albanianTitle, String englishTitle, String category, String type, String extra, int rank) {
		this.albanianTitle = albanianTitle;
		this.englishTitle = englishTitle;
		this.category = category;
		this.type = type;
		this.extra = extra;
		this.rank = rank;
	}

	/**
	 * Returns null unless the split gives exactly six fields; a non-numeric sixth field throws
	 * NumberFormatException. Example: "a;b;c;d;e;3" gives rank 3.
	 */
	public static Report parse(String source) {
		Report report = null;
		String parts[] = source.split(";");
		if (parts.length == 6)
			report = new Report(parts[0], parts[1], parts[2], parts[3], parts[4], Integer.parseInt(parts[5]));
		return report;
	}

	/**
	 * The six listed types sort first, in the listed order, whichever side holds them. Otherwise
	 * the lower rank comes first, and equal ranks give 0. Example: ranks
	 * 2 and 5 give -1 for the rank-2 report.
	 */
	public int compareReports(Report other) {
		if (this.type.equals("XhiroPerNjesi"))
			return -1000;
		else if (other.getType().equals("XhiroPerNjesi"))
			return 5;

			else if (this.type.equals("XhiroDitore"))
				return -999;
			else if (other.getType().equals("XhiroDitore"))
				return 6;

		else if (this.type.equals("XhiroPerOre"))
			return -998;
		else if (other.getType().equals("XhiroPerOre"))
			return 7;

		else if (this.type.equals("XhiroPerKategori"))
			return -997;
		else if (other.getType().equals("XhiroPerKategori"))
			return 8;

		else if (this.type.equals("XhiroPerKamarier"))
			return -996;
		else if (other.getType().equals("XhiroPerKamarier"))
			return 9;

		else if (this.type.equals("FaturatEFundit"))
			return -995;
		else if (other.getType().equals("FaturatEFundit"))
			return 10;
		else {
			Utils.logDebug("REPORT ", rank + "");
			return (other.getRank() < this.getRank()) ? 1 : (other.getRank() == this.getRank()) ? 0 : -1;
		}
	}

	/**
	 * user_lang is read on every call: "sq" gives the Albanian title, and any other value or no
	 * value gives the English one. The result is also kept in cachedTitle.
	 */
	public String getLocalizedTitle(Context appContext) {
		String language = PreferenceManager.getDefaultSharedPreferences(appContext).getString("user_lang", "not_selected");
		cachedTitle = getEnglishTitle();
		if (language.equals("sq"))
			cachedTitle = getAlbanianTitle();
		return cachedTitle;
	}

	public String serialize() {
		// Fields are joined in the order parse reads them; a title containing ';' would yield more
		// than six fields and parse back as null.
		return albanianTitle + ";" +
				englishTitle + ";" +
				category + ";" +
				type + ";" +
				extra + ";" +
				rank;
	}

	public String getExtra() {
		return extra;
	}

	public int getRank(){
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
	
	public String getCategory(){
		return category;
	}

	public String getEnglishTitle() {
		return englishTitle;
	}

	public String getAlbanianTitle() {
		return albanianTitle;
	}

	public String getType() {
		return type;
	}

}
