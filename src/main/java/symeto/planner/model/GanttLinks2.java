/*
 * Builds the link polylines for the project's sorted item list. The constructor records each
 * item's row and its begin and end in days from JDN1970. getUnscaledLinkPaths rebuilds every
 * GanttLink, picks double breaks from per-row counts, and spreads the lines touching the same bar
 * side of a row by giving each a fraction of the row and a horizontal step. Each call replaces
 * linksList, and getScaledPaths converts the result to pixels.
 */
package symeto.planner.model;

import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

import symeto.planner.common.Debug;
import symeto.planner.root.Global;

public class GanttLinks2 {
		
	private final ArrayList<Item> items;
	private ArrayList<GanttLink> linksList = new ArrayList<>();
	/**
	 * Maps an item uid to its row in items, which is how a predecessor's row is found.
	 */
	private final TreeMap<Integer,Integer> indexes= new TreeMap<Integer,Integer>();
	private final Point[] xBeginsEnds; //Rendering begin and end in days relative to JDN in x axe

	public static ArrayList<PointF[]> getScaledPaths(ArrayList<PointF[]> unscaledPaths, float deltaX, float pxlsPerDay, float pxlsPerRow) {
		final ArrayList<PointF[]> scaledPaths=new ArrayList<>();
		for(PointF [] unscaledPath: unscaledPaths){
			scaledPaths.add(GanttLink.computeScaledPathLink(unscaledPath,deltaX,pxlsPerDay,pxlsPerRow));
		}
		return scaledPaths;
	}

		/**
		 * Returns the chart's day range: project begin and end padded by a twentieth of the span,
		 * at least 3 days, with the begin moved back to a week start. A 200-day span pads by 10;
		 * an unknown end becomes begin+50, which pads by 3.
		 */
		public static Point getGanttBegEnd() {
			final int projetBegin = Projet.getProjetBegin();
			int projetEnd = Projet.getEndDate(false);
			if (projetEnd <= ItemUtil.INCONNU)
				projetEnd = projetBegin + 50;

			final int Dx = Math.max(3, (projetEnd - projetBegin + 1) / 20);
			final Calendrier C = Global.getCalendar();
			return new Point(C.getFirstOfWeekBefore(projetBegin-Dx), projetEnd + Dx);
		}

		/**
		 * Non-event items get one extra day on their end, so an item ending 14 days after JDN1970
		 * is drawn to 15; events keep their end.
		 */
		public GanttLinks2(int JDN1970) {
			items= Projet.getSortedItems();
			xBeginsEnds=new Point[items.size()];
			for(int iIndex=0;iIndex<xBeginsEnds.length;iIndex++) {
				final Item item=items.get(iIndex);
				indexes.put(item.getUid(),iIndex);
				final int end = ItemUtil.getEndForDisplay(item);
				final int aDay= !item.isEvent() ? 1 : 0;

				xBeginsEnds[iIndex] = item.isBeginValid() ? new Point(
					item.getBeginDate1970() - JDN1970,
					end - JDN1970+aDay)
						:new Point(ItemUtil.INCONNU,ItemUtil.INCONNU);
			}
		}
		
		public Point [] getBeginsEnds() { return xBeginsEnds; }
		
		private ArrayList<GanttLink> getGanttLinks(float W, float Demi) {
			linksList=new ArrayList<>();
			processLinks(W,Demi);
			return linksList;
		}

		/**
		 * W converts the corner size deltaY into days with pxlsPerDay, and Demi is half of it;
		 * both size every link's stubs and spreads.
		 */
		public ArrayList<PointF[]> getUnscaledLinkPaths(float deltaY, float pxlsPerDay, float pxlsPerRow) {
			final float W = deltaY/pxlsPerDay;
			final float Demi = W/2;
			final ArrayList<GanttLink> ganttLinks = getGanttLinks(W,Demi);
			final ArrayList<PointF[]> unscaledGanttPaths=new ArrayList<PointF[]>();
			for(GanttLink ganttLink:ganttLinks){
				unscaledGanttPaths.add(ganttLink.computeUnscaledPathLink( pxlsPerRow, deltaY,W,Demi));
			}
			return unscaledGanttPaths;

		}

//BREAKED = DOUBLE BREAK, !BREAKED = SINGLE BREAK
		private void processLinks(float W, float Demi){
			// Adds one GanttLink per predecessor link when both items have a valid begin. Breaks
			// are set before the ratio passes because the sort used by those passes reads
			// isBreaked.
			final int size = items.size();
			for (int iIndex = 0; iIndex < size; iIndex++) {
				Item item = items.get(iIndex);

				if(item.isBeginValid()){
					for( LinkDesc linkD : item.getLinksSet() ){

						if (linkD.pred.isBeginValid()) {
							addLink(iIndex, item, linkD.pred,linkD.linkType, W);
						}
					}
				}
			}
			processBreakings(W,Demi);		  	
			// Begin-side pass: wrappers arrive sorted by the row they touch, so a change of
			// primary index closes a group for processRatios. The first call sees an empty list
			// and does nothing.
			TreeSet<LinkWraper> treeSet = sortLinksList(true);
			ArrayList<LinkWraper> linksWrapers = new ArrayList<LinkWraper>();
			int previousIndex=-1;
			for(LinkWraper linkWraper:treeSet){
				final int cIndex=linkWraper.getPrimaryIndex();
				if(cIndex != previousIndex){
					processRatios( linksWrapers, true);
					previousIndex=cIndex;
				}
				linksWrapers.add(linkWraper);
			}
			processRatios( linksWrapers, true);

			// End-side pass, grouped the same way; processRatios already emptied the list at the
			// end of the first pass.
			treeSet = sortLinksList(false);
			previousIndex=-1;
			for(LinkWraper linkWraper:treeSet){
				final int cIndex=linkWraper.getPrimaryIndex();
				if(cIndex != previousIndex){
					processRatios( linksWrapers, false);
					previousIndex=cIndex;
				}
				linksWrapers.add(linkWraper);
			}
			processRatios( linksWrapers, false);
		}

		/**
		 * Logs and skips a link whose predecessor has no row. startIndex is the item's row and
		 * iPred the predecessor's.
		 */
		private void addLink( int startIndex, Item item, Item pred, int linkType, float W){
			//ADD LINK
			final Integer iPred = indexes.get(pred.getUid()); //Index of pred

			if(iPred==null || iPred<0){
				Debug.error("GanttLink2 addLink pb stopIndex " + iPred + " startIndex " + startIndex);
				return;
			}

			final Point beginEnd = xBeginsEnds[startIndex];
			final Point beginEndPred = xBeginsEnds[iPred];

			final float xStart = GanttLink.getAdaptedStart(linkType,beginEnd.x,beginEnd.y,item.isTache(),item.isGroupe(),W);
			final float xStop = GanttLink.getAdaptedStop(linkType,beginEndPred.x, beginEndPred.y, pred.isTache(), pred.isGroupe(), W);
			linksList.add(new GanttLink( linkType, startIndex, iPred, xStart, xStop));
		}
		
		private void  processBreakings(float W, float Demi){
			// Per row, counts the links touching it by bar side and direction: 0/1 begin side, 2/3
			// end side, even indexes for links with isLinkUpping true. The item end is classed by
			// isStartBegin and the predecessor end by isStopEnd.
			final TreeMap<Integer,int []> links= new TreeMap<Integer,int []>();
			for(GanttLink link:linksList){
				int [] D1=links.get(link.getIntStartIndex());
				if(D1==null) D1=new int[]{0,0,0,0};
				int [] D2=links.get(link.getIntStopIndex());
				if(D2==null) D2=new int[]{0,0,0,0};
				if(link.isLinkUpping()){
					if(link.isStartBegin()) D1[0]++;
					else D1[2]++;
					
					if(link.isStopEnd()) D2[2]++;
					else D2[0]++;
				}else{
					if(link.isStartBegin()) D1[1]++;
					else D1[3]++;
					
					if(link.isStopEnd()) D2[3]++;
					else D2[1]++;
				}
				links.put(link.getIntStartIndex(),D1);
				links.put(link.getIntStopIndex(),D2);
			}
			// A separate loop is needed because the counts are complete only after every link has
			// been counted.
			for(GanttLink link:linksList){
				link.resolveBreaked(W,Demi,
						links.get(link.getIntStartIndex()),
						links.get(link.getIntStopIndex()));
			}

		}

		/**
		 * With isForStart true it collects every link end on a bar's begin side: item ends of
		 * begin-leaving links and predecessor ends of links not arriving at an end; false collects
		 * the end sides. Wrappers that compare equal are kept once by the TreeSet.
		 */
		private TreeSet<LinkWraper> sortLinksList(boolean isForStart){
			final TreeSet<LinkWraper> treeSet = new TreeSet<>();
			for( GanttLink l: linksList ){
				if(isForStart){
					if( l.isStartBegin() )
						treeSet.add( new LinkWraper(true, l) );
					if( !l.isStopEnd() )
						treeSet.add( new LinkWraper(false, l) );
				}else{
					if( l.isStopEnd() )
						treeSet.add( new LinkWraper(false, l) );
					if( !l.isStartBegin() )
						treeSet.add( new LinkWraper(true, l) );
				}
			}
			return treeSet;
		}

		/**
		 * Gives each wrapper in one row's group an evenly spaced fraction (i+0.5)/size and a step
		 * dIndex. upIndex is the first wrapper whose other row is smaller, or 0 if there is none;
		 * steps count down from size before it and up from 1 from it on. On the end side,
		 * fractions from upIndex on run backward: size 4 with upIndex 2 gives 0.125, 0.375, 0.875,
		 * 0.625 and steps 4, 3, 3, 4.
		 */
		private void processRatios(ArrayList<LinkWraper> linksWrapers, boolean isForStart) {
			final int size = linksWrapers.size();
			//Find isUp s
			int upIndex = 0;
			for(int iIndex=0;iIndex<size;iIndex++)
				{
					final LinkWraper LW = linksWrapers.get(iIndex);
					if(LW.getSecondaryIndex() <  LW.getPrimaryIndex()) {
						upIndex = iIndex;
						break;
					}
				}
			//Process ratios and pdi
			for(int iIndex=0;iIndex<size;iIndex++){
				//0.5 /size, 1.5/size, 2.5/size, 3.5/size par exemple
				float ratio = (float) (iIndex+0.5) / size;
				final LinkWraper LW = linksWrapers.get(iIndex);
				int dIndex = iIndex>=upIndex ? iIndex+1 : size-iIndex;
					if(!isForStart && iIndex>=upIndex)
						ratio = 1-(iIndex+0.5f-upIndex)/linksWrapers.size();
					LW.setRatio(ratio);
					LW.setPrimaryDIndex(dIndex);
			}
			// Clearing lets the caller reuse the list for the next row's group.
			linksWrapers.clear();
		}
		
		/**
		 * Stands for one end of a GanttLink: the item end when isForStart is true, otherwise the
		 * predecessor end. One link can therefore take part in both passes through two wrappers.
		 */
		private static class LinkWraper implements Comparable<LinkWraper>{

			final GanttLink l;
			private final boolean isForStart;
			
			LinkWraper(boolean _isForStart, GanttLink _l){
				l=_l;
				isForStart=_isForStart;
			}

			/**
			 * Orders by the touched row, then breaked links with isLinkUpping true, then
			 * unbreaked, then other breaked links. Ties go by the other row, descending for
			 * breaked links, and then predecessor-end wrappers before item-end ones.
			 */
			@Override
			public int compareTo(LinkWraper other) {
				float ret = (this.getPrimaryIndex() - other.getPrimaryIndex());
				if(ret==0f) //Breaking
					ret = getBreakUpCode() - other.getBreakUpCode();
				if(ret==0f){ //Sencond
					ret = getSecondaryIndex() - other.getSecondaryIndex();
					if(l.isBreaked()) ret=-ret;
				}
				if(ret==0f && (this.isForStart && !other.isForStart))
					return 1;
				if(ret==0f && (!this.isForStart && other.isForStart))
					return -1;

				if(ret==0f) return 0;
				return ret>0f ? 1 : -1;
			}

			private int getBreakUpCode() {
				//0 BREAKED UPPING, 1 NOT BREAKED, 2 BREAKED DOWNING
				if(!l.isBreaked()) return 1;
				return l.isLinkUpping() ? 0 : 2;
			}

			/**
			 * The cast drops the fraction set by setRatio, so ordering is unchanged while ratios
			 * are being written.
			 */
			int getPrimaryIndex() { return (int) (isForStart ? l.getStartIndex() : l.getStopIndex()); }

			int getSecondaryIndex() { return (int) (isForStart ? l.getStopIndex() : l.getStartIndex()); }
			
			void setRatio(float ratio){ if(isForStart) l.updateStartIndex(ratio); else l.updateStopIndex(ratio); }
			
			void setPrimaryDIndex(int	pdi){ if(isForStart) l.setStartDIndex(pdi); else l.setStopDIndex(pdi); }
			
		}
	
	
	
}
