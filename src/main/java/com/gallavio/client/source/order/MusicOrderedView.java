package com.gallavio.client.source.order;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;

import java.util.List;

/**
 * Orders music by track title and searches the track columns.
 */
public class MusicOrderedView extends ChronologicalOrderedView {
	
	public static final String SEARCH_MUSIC_ALBUM = "MUSIC_ALBUM";
	public static final String SEARCH_MUSIC_ARTIST = "MUSIC_ARTIST";
	public static final String SEARCH_MUSIC_GENRE = "MUSIC_GENRE";
	public static final String SEARCH_MUSIC_TITLE = "MUSIC_TITLE";

    public MusicOrderedView(Table table, SourcePlugin sourcePlugin, Controller controller) {
        // The inherited criterion is null, so getMediaOrderingCriterion returns null. getSortOrder
        // uses the static getCriterion instead.
        super(table, sourcePlugin, controller, null);
    }

    /**
     * Sort per track title, then per media name; then, desc on guid and id
     */
    @Override
    public String getSortOrder() {
        StringBuffer sortOrder = new StringBuffer();
        // Example: "COALESCE(NULLIF(trackTitle,''),name)COLLATE NOCASE ASC,COALESCE(CAST(guid AS
        // INTEGER),id) DESC".
        sortOrder.append(getCriterion().getOrderColumn());
        sortOrder.append(",");
        // if title is the same then sort by descending id (guid if available)
        sortOrder.append("COALESCE(CAST(").append("guid").append(" AS INTEGER),")
                .append("id").append(") DESC");
        return sortOrder.toString();
    }
	
	@Override
	protected void getSpecificSelectionInfo(String filterKey, String constraint) {
		
		switch (filterKey) {
		case SEARCH_MUSIC_TITLE:
			selectionParameters.put("trackTitle", " LIKE ?");
			args.add("%" + constraint + "%");
		break;
		case SEARCH_MUSIC_ALBUM:
			selectionParameters.put("trackAlbum", " LIKE ?");
			args.add("%" + constraint + "%");
		break;
		case SEARCH_MUSIC_ARTIST:
			selectionParameters.put("trackArtist", " LIKE ?");
			args.add("%" + constraint + "%");
		break;
		case SEARCH_MUSIC_GENRE:
			selectionParameters.put("trackGenre", " LIKE ?");
			args.add("%" + constraint + "%");
		break;
		default:
		}
	}

    /**
     * Construct the ordering criterion so that metadata are ordered by track
     * title, falling back to the media name when the title is empty, using a
     * case insensitive ascending comparison.
     */
    public static MediaOrderingCriterion getCriterion() {
        StringBuffer sortOrder = new StringBuffer();
        sortOrder.append("COALESCE(");
        sortOrder.append("NULLIF(").append("trackTitle").append(",''),");
        sortOrder.append("name").append(")");
        // Ends in ASC, so the parent's getSortDirection would add no direction.
        sortOrder.append("COLLATE NOCASE ASC");
        return new MediaOrderingCriterion(sortOrder.toString());
    }

	@Override
	public void fillChildrenFilters(List<String> filters) {
		filters.add(MusicOrderedView.SEARCH_MUSIC_ALBUM);
		filters.add(MusicOrderedView.SEARCH_MUSIC_TITLE);
		filters.add(MusicOrderedView.SEARCH_MUSIC_ARTIST);
		filters.add(MusicOrderedView.SEARCH_MUSIC_GENRE);
	}
}
