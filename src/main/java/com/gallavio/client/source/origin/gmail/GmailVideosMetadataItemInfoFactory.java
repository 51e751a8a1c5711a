/*
 * Assembles the info entries for a video item by combining the item's own tuple fields with the
 * email metadata row looked up by the item's key. Entries are appended in a fixed order. The email
 * date, sender and subject entries appear only when such a row exists. The date taken entry is
 * left out when it would duplicate the email date.
 */
package com.gallavio.client.source.origin.gmail;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.metadata.MetadataItemInfoFactory;
import com.gallavio.client.source.origin.OriginMetadata;
import com.gallavio.storage.Tuple;
import com.gallavio.util.TupleUtils;

import java.util.ArrayList;
import java.util.List;

public class GmailVideosMetadataItemInfoFactory extends GmailBaseMetadataItemInfoFactory {

	public GmailVideosMetadataItemInfoFactory(OriginMetadata gmailMetadata) {
		super(gmailMetadata);
	}

	@Override
	public List<MetadataItemInfoFactory.MetadataInfo> getMetadataInfo(Tuple item, String placeTaken,
					Localization localization) {
		List<MetadataItemInfoFactory.MetadataInfo> infos = new ArrayList<MetadataItemInfoFactory.MetadataInfo>();

		// Origin
		TupleUtils.addOriginInfo(item, infos, localization);

		// Email metadata
		Tuple gmailItem = gmailMetadata.getItemWithMetadataId((Long)item.getKey());
		
		// Local date
		Long creationDate = item.getLongFieldOrNullIfUndefined(item.getColIndexOrThrow("creation_date"));

		// Email date
		Long emailDate = null;
		// With no metadata row, emailDate stays null, so any non-null creation date counts as
		// different and is shown.
		if (null != gmailItem) {
			emailDate = gmailItem.getLongFieldOrNullIfUndefined(gmailItem.getColIndexOrThrow("gmail_email_date"));
		}

		// File name
		TupleUtils.addFileNameInfo(item, infos, localization);

		// Duration
		TupleUtils.addDurationInfo(item, infos, localization);

		// File size
		TupleUtils.addFileSizeInfo(item, infos, localization);

		// Date taken
		// The creation date is not shown when it is missing or equals the email date
		if (creationDate != null && !creationDate.equals(emailDate)) {
			// Example: a creation date of 1000 with an email date of 1000 skips this entry, while
			// a creation date of 1000 with an email date of 2000 adds it.
			TupleUtils.addDateTakenInfo(item, infos, localization);
		}
		
		if (null != gmailItem) {

			// Gmail metadata
			addEmailDate(gmailItem, infos, localization);
			addEmailSender(gmailItem, infos, localization);

			// Mail Subject
			addEmailSubject(gmailItem, infos, localization);
		}

		// Publishing info
		TupleUtils.addPublishedToInfo(item, infos, localization);
		
		return infos;
	}
}
