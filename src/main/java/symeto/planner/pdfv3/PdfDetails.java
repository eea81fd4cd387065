/*
 * Lays out textual detail pages through PdfDetailsBase, one block per selected item or one for the
 * project. Each block opens with startDetails, adds labelled lines, typed text entries and
 * free-text paragraphs, and closes with finishDetails. The same code also runs on a
 * DataPage-backed instance, so the static counters can replay the content on a throwaway
 * PdfDetails and read getPagesNumber before anything is written. itemUtil is bound to the current
 * item with setItem before its string getters are used.
 */
package symeto.planner.pdfv3;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import symeto.planner.R;
import symeto.planner.common.CalUtil;
import symeto.planner.common.MyDateFormat;
import symeto.planner.common.Util;
import symeto.planner.files.ProjectUtil;
import symeto.planner.model.BaseItem;
import symeto.planner.model.CalendarItem;
import symeto.planner.model.Groupe;
import symeto.planner.model.IntStringPair;
import symeto.planner.model.Item;
import symeto.planner.model.ItemUtil;
import symeto.planner.model.LinkDesc;
import symeto.planner.model.Projet;
import symeto.planner.model.ProjetItem;
import symeto.planner.pdflib.DataPage;
import symeto.planner.pdflib.PdfDetailsBase;
import symeto.planner.pdflib.UserDocument;
import symeto.planner.root.Global;

class PdfDetails extends PdfDetailsBase {
	private final ItemUtil itemUtil = new ItemUtil(res);
	/**
	 * Replays each item's block on a counting instance, adds getPagesNumber after each one, and
	 * returns the sum.
	 */
	static int getItemsDetailsPageCount(DataPage dataPainter, ArrayList<Item> selItems) {
		PdfDetails pdfDetails = new PdfDetails(dataPainter);
		int pageCount = 0;
		for (Item selItem : selItems) {
			pdfDetails.addItemDetails(selItem);
			pageCount += pdfDetails.getPagesNumber();
		}
		return pageCount;
	}
	static int getProjectPagesCount(DataPage dataPainter) {
		PdfDetails pdfDetails = new PdfDetails(dataPainter);
		pdfDetails.addProjectDetails();
		return pdfDetails.getPagesNumber();
	}
	PdfDetails(UserDocument doc) {
		super(doc);
	}
	private PdfDetails(DataPage dataPainter) {
		super(dataPainter);
	}
	void addItemsDetails(ArrayList<Item> selItems) {
		for (Item selItem: selItems) {
			addItemDetails(selItem);
		}
	}
	/**
	 * The sections are conditional: duration, workload and ratio appear only for tasks, the end
	 * date for anything but events, margins for essential items, and the member list for groups.
	 */
	private void addItemDetails(Item item) {
		itemUtil.setItem(item);
		String realName = ItemUtil.getCheckedName(item);
		String title =itemUtil.getItemTitle()+ " " +realName;
		startDetails(title);
		addLongStandardLine(R.string.name, realName);
		String type = itemUtil.getTypeString();
		addStandardLine(R.string.type, type, false);
		if (item.isTache()) {
			String duration = itemUtil.getDurationString();
			addStandardLine(R.string.duration, duration, false);
		}
		if (item.hasGroup()) {
			Groupe group = item.getGroup();
			String groupName = group.getNom();
			addStandardLine(R.string.member_group, groupName, false);
		}

		String beginString =itemUtil.getBeginString();
		// The begin label comes from getDateLabelId(true), and the flag marks the date as fixed
		// when the item's begin date is fixed.
		addStandardLine(itemUtil.getDateLabelId(true), beginString, item.isFixedBeginDate());

		if (!item.isEvent()) {
			String endString = itemUtil.getItemEndString();
			addStandardLine(R.string.end, endString, item.isFixedEndDate());
		}
		if (item.isEssential()) {
			String margins = itemUtil.getMarginsString();
			addStandardLine(R.string.margins, margins, false);
		}
		if (item.isTache()) {
			String workLoad =itemUtil.getWorkLoadString();
			if (workLoad !=null)
				addStandardLine(R.string.workload, workLoad, false);
			String ratio= itemUtil.getRatioString();
			if (ratio !=null)
				addStandardLine(R.string.realiz_ratio, ratio, false);
		}
		if (item.isGroupe()) {
			ArrayList<Item> members = ((Groupe)item).getGroupMembers();
			int membersNb = members.size();
			// An empty group shows the no_members string instead of 0, and its member loop adds
			// nothing.
			String membersItem =membersNb ==0 ? res.getString(R.string.no_members): Integer.toString(membersNb);
			addStandardLine(R.string.members_group, membersItem, false);
			for (Item member : members) {
				addTypedText(member.getNom(), member.getExtType());
			}
		}
		// The text parameters are labelled by index here: 2 is responsible, 1 is content, and
		// addComments uses 3, 4 and 5 for inputs, outputs and comments.
		addNotEmptyStandardLine(R.string.respon, item.getTextPar(2));
		addNotEmptyBlaBla(R.string.content, item.getTextPar(1));
		fillLinks(item);
		fillSuccessors(item);
		addComments(item);
		finishDetails();
	}
	private void addComments(BaseItem item) {
		addNotEmptyBlaBla(R.string.inputs, item.getTextPar(3));
		addNotEmptyBlaBla(R.string.outputs, item.getTextPar(4));
		addNotEmptyBlaBla(R.string.comments, item.getTextPar(5));
	}
	/**
	 * Each subSet runs from LinkDesc(typ) inclusive to LinkDesc(typ+1) exclusive in the set's
	 * ordering; a type with no entries adds neither a heading nor names.
	 */
	private void fillLinks(Item item) {
		TreeSet<LinkDesc> links =item.getLinksSet();
		for (int typ=0; typ<=3; typ++) {
			SortedSet<LinkDesc> sublist = links.subSet(new LinkDesc(typ), new LinkDesc(typ+1));
			int itemsNb =sublist.size();
			if (itemsNb >0) {
				addStandardLine(ItemUtil.getLinksTitleId(typ), Integer.toString(itemsNb), false);
				for (LinkDesc it: sublist) {
					addTypedText(it.getTrailedName(), it.getExtPredType());
				}
			}
		}
	}
	/**
	 * Invalid successors produce a warning line instead of a list, while a valid but empty list
	 * adds nothing.
	 */
	private void fillSuccessors(Item item) {
		boolean areSuccsValid = item.areSuccsValid();
		if (areSuccsValid) {
			ArrayList<IntStringPair> succsNames = itemUtil.getSuccsStrings();
			if (!succsNames.isEmpty()) {
				addStandardLine(R.string.succs, Integer.toString(succsNames.size()), false);
				for (IntStringPair succsName : succsNames) {
					addTypedText(succsName.two, succsName.one);
				}
			}
		}
		else
			addStandardLine(R.string.warning, res.getString(R.string.succs_failure), false);
	}
	void addProjectDetails() {
		ProjetItem projet =Global.getProjetItem();
		String projetName =ItemUtil.getCheckedName(projet);
		startDetails(res.getString(R.string.project) + " " +projetName);
		addLongStandardLine(R.string.name, projetName);
		String edition = ProjectUtil.getProjectEditionTitle(false, false, true);
		addStandardLine(R.string.edition, edition, false);
		String begin = MyDateFormat.stringDate(Projet.getProjetBegin());
		addStandardLine(R.string.begin, begin, false);
		// The end dates computed with true and with false are compared: when they are equal one
		// end line is printed, otherwise both ess_end and total_end lines are printed.
		int essEnd = Projet.getEndDate(true);
		int usEnd = Projet.getEndDate(false);
		if (essEnd == usEnd)
			addStandardLine(R.string.end_date, MyDateFormat.stringDate(usEnd), false);
		else {
			addStandardLine(R.string.ess_end, MyDateFormat.stringDate(essEnd), false);
			addStandardLine(R.string.total_end, MyDateFormat.stringDate(usEnd), false);
		}
		// The estimated duration is integer parameter 0 followed by the translated word for weeks.
		String projDuration = projet.getIntPar(0) + " " + Util.tr(R.string.weeks);
		addStandardLine(R.string.est_dur, projDuration, false);
		// Adds a warning line when the end date from getEndDate(false) lies after getMaxEndDate.
		if (Projet.getMaxEndDate() < Projet.getEndDate(false)) {
			addStandardLine(R.string.warning, res.getString(R.string.projectExceeds), false);
		}
		addNotEmptyStandardLine(R.string.respon, projet.getTextPar(2));
		addNotEmptyBlaBla(R.string.content, projet.getTextPar(1));

		TreeSet<CalendarItem> calSet = projet.getCalSet();
		String calContent = CalUtil.getWeekDaysText(calSet);
		addLongStandardLine(R.string.rest_weekdays, calContent);
		// Calendar entries of type 0 are skipped. A heading is added whenever the type differs
		// from the previous listed entry, so consecutive entries of one type share one heading;
		// starting at -1 forces a heading before the first entry.
		int lastItemType =-1;
		for (CalendarItem cal: calSet) {
			int type = cal.getItemType();
			if (type !=0) {
				if (type !=lastItemType) {
					lastItemType =type;
					addStandardLine(CalUtil.getCalPluralTitleId(type), "", false);
				}
				addTypedText(CalUtil.calItemString(cal), -1);
			}
		}
		addComments(projet);
		finishDetails();
	}
}
