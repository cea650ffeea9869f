/*
 * Splits one or more groups of rows into fixed-size pages, tracks a selection, and hands the
 * visible page to a RenderCallback for drawing. Each setter stores the groups and geometry, calls
 * loadGroup to select group zero and reset the selection, then calls computePaging to copy the
 * current page's rows into pageNames, pageSubtexts and pageValues. handleAction moves the
 * selection, page or group and recomputes the page, and draw renders only the copied page. Every
 * navigation step rewrites the shared state of page arrays, selection and group index.
 */
package rpg.extend.gameUI;

import javax.microedition.lcdui.Graphics;
import rpg.basic.info.GameData;
import rpg.basic.util.DrawUtil;
import rpg.extend.gameUtils.UiDraw;

public class PagedMenu {
   private int left;
   private int top;
   private String[] pageNames;
   private String[] pageSubtexts;
   private int[] pageValues;
   private int[] groupValues;
   private String[] groupNames;
   private String[] groupSubtexts;
   public int rowHeight;
   private int selectedIndex;
   /**
    * Position of the selection within the current page, equal to selectedIndex modulo pageSize,
    * passed to the renderer to mark a row.
    */
   private int selectedOffset;
   private int height;
   private int width;
   private int pageSize;
   private int itemCount;
   private int pageCount;
   private int currentPage;
   private int pageItemCount;
   private String pageLabel;
   private int groupIndex;
   private int groupCount;
   private boolean ready;
   /**
    * Per-group parallel arrays in which the name, subtext and value of one row share an index. The
    * subtext and value groups may be null, and the page copy then skips them.
    */
   private int[][] valueGroups;
   private String[][] nameGroups;
   private String[][] subtextGroups;
   RenderCallback renderer;
   private boolean loaded;

   public PagedMenu(RenderCallback renderer) {
      this.renderer = renderer;
      this.initDefaults();
   }

   public void setRows(String[] rows, int left, int top, int width, int height, int rowHeight) {
      String[][] pages = new String[1][];
      pages[0] = rows;
      this.setPagedRows(pages, left, top, width, height, rowHeight);
   }

   /**
    * Each element of pages is one group, switched with actions 1 and 2. rowHeight must be positive
    * and height at least rowHeight, because pageSize is height divided by rowHeight and
    * computePaging divides by pageSize.
    */
   public void setPagedRows(String[][] pages, int left, int top, int width, int height, int rowHeight) {
      this.rowHeight = rowHeight;
      this.ready = false;
      this.groupCount = pages.length;
      this.nameGroups = pages;
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
      this.pageSize = this.height / this.rowHeight;
      this.groupIndex = 0;
      this.loadGroup();
      this.computePaging();
      this.loaded = true;
   }

   public void setColumns(String[] names, String[] subtexts, int[] values, int left, int top, int width, int height) {
      String[][] pagedNames = null;
      String[][] pagedSubtexts = null;
      int[][] pagedValues = null;
      if(names != null) {
         pagedNames = new String[1][];
         pagedNames[0] = names;
      }

      if(subtexts != null) {
         pagedSubtexts = new String[1][];
         pagedSubtexts[0] = subtexts;
      }

      if(values != null) {
         pagedValues = new int[1][];
         pagedValues[0] = values;
      }

      this.setColumnPages(pagedNames, pagedSubtexts, pagedValues, left, top, width, height);
   }

   /**
    * Works like setPagedRows, but the row height comes from DrawUtil.lineHeight. namePages must be
    * non-null because its length gives the group count.
    */
   public void setColumnPages(String[][] namePages, String[][] subtextPages, int[][] valuePages, int left, int top, int width, int height) {
      this.rowHeight = DrawUtil.lineHeight;
      this.ready = false;
      this.groupCount = namePages.length;
      this.valueGroups = valuePages;
      this.nameGroups = namePages;
      this.subtextGroups = subtextPages;
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
      this.pageSize = this.height / this.rowHeight;
      this.groupIndex = 0;
      this.loadGroup();
      this.computePaging();
   }

   private void initDefaults() {
      this.rowHeight = 18;
   }

   // Works out the current page from the selection and copies that page's rows out of the group.
   private void computePaging() {
      int lastSize = 0;
      // Pages are numbered from 1; for example, pageSize 3 and selectedIndex 6 give page 3.
      this.currentPage = this.selectedIndex / this.pageSize + 1;
      // For example, 7 items on pages of 3 give pageCount 3 with lastSize 1, and 6 items give
      // pageCount 2 with a full last page. An empty group still counts as one page, so the label
      // reads 1/1.
      if(this.itemCount % this.pageSize == 0) {
         this.pageCount = this.itemCount / this.pageSize;
         if(this.itemCount <= 0) {
            this.pageCount = 1;
         }

         lastSize = this.pageSize;
      } else {
         this.pageCount = this.itemCount / this.pageSize + 1;
         lastSize = this.itemCount % this.pageSize;
      }

      this.pageLabel = new StringBuffer().append(this.currentPage).append("/").append(this.pageCount).toString();
      if(this.currentPage == this.pageCount) {
         this.pageItemCount = lastSize;
      } else {
         this.pageItemCount = this.pageSize;
      }

      // With no items the page arrays stay null, as loadGroup left them, and draw then shows the
      // empty placeholder.
      if(this.itemCount > 0) {
         this.pageNames = new String[this.pageItemCount];
         if(this.subtextGroups != null) {
            this.pageSubtexts = new String[this.pageItemCount];
         }

         if(this.valueGroups != null) {
            this.pageValues = new int[this.pageItemCount];
         }

         // For example, page 3 of size 3 holding one item copies source index 6 into page slot 0.
         int first = (this.currentPage - 1) * this.pageSize;
         int end = first + this.pageItemCount;
         int src = first;
         int dst = 0;

         while(src < end) {
            this.pageNames[dst] = this.groupNames[src];
            if(this.subtextGroups != null) {
               this.pageSubtexts[dst] = this.groupSubtexts[src];
            }

            if(this.valueGroups != null) {
               this.pageValues[dst] = this.groupValues[src];
            }

            ++src;
            ++dst;
         }

      }
   }

   /**
    * Takes the arrays of groupIndex and restarts the selection at zero. It clears every page array
    * first, so rows from the previous group are never drawn. A null name array counts as zero
    * items.
    */
   private void loadGroup() {
      this.pageNames = null;
      this.pageSubtexts = null;
      this.pageValues = null;
      this.groupSubtexts = null;
      this.groupNames = null;
      this.groupValues = null;
      this.selectedIndex = 0;
      this.selectedOffset = 0;
      if(this.valueGroups != null) {
         this.groupValues = this.valueGroups[this.groupIndex];
      }

      this.groupNames = this.nameGroups[this.groupIndex];
      if(this.subtextGroups != null) {
         this.groupSubtexts = this.subtextGroups[this.groupIndex];
      }

      if(this.groupNames != null) {
         this.itemCount = this.groupNames.length;
      } else {
         this.itemCount = 0;
      }

   }

   public void draw(Graphics graphics) {
      if(this.pageNames == null) {
         graphics.setClip(0, 0, GameData.count, GameData.index);
         graphics.setColor(0);
         // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the placeholder is centred on the
         // given x.
         graphics.drawString("Trống", GameData.count >> 1, this.top + 20, 17);
      } else {
         this.renderer.drawList(graphics, this.left, this.top, this.width, this.pageNames, this.pageSubtexts, this.pageValues, this.rowHeight, this.selectedOffset);
      }

   }

   // 1/2 switch group, 4/8 move selection, 128/256 switch page.
   public void handleAction(int action) {
      switch(action) {
      case 1:
         this.prevGroup();
         this.loadGroup();
         this.computePaging();
         break;
      case 2:
         this.nextGroup();
         this.loadGroup();
         this.computePaging();
         break;
      case 4:
         // A move inside an empty group returns before resetScroll, and so does an unknown action.
         if(this.itemCount <= 0) {
            return;
         }

         this.prevItem();
         this.computePaging();
         break;
      case 8:
         if(this.itemCount <= 0) {
            return;
         }

         this.nextItem();
         this.computePaging();
         break;
      case 128:
         this.pageUp();
         break;
      case 256:
         this.pageDown();
         break;
      default:
         return;
      }

      UiDraw.resetScroll();
   }

   private void pageDown() {
      if(this.currentPage >= this.pageCount) {
         return;
      }

      // Subtracting selectedOffset lands on the first row of the next page; for example, pageSize
      // 5, selectedIndex 7 and offset 2 give 10.
      this.selectedIndex = this.selectedIndex + this.pageSize - this.selectedOffset;
      this.selectedOffset = 0;
      this.computePaging();
   }

   private void pageUp() {
      if(this.currentPage <= 1) {
         return;
      }

      // For example, pageSize 5, selectedIndex 7 and offset 2 give 0, the first row of the
      // previous page.
      this.selectedIndex = this.selectedIndex - this.pageSize - this.selectedOffset;
      this.selectedOffset = 0;
      this.computePaging();
   }

   private final void prevGroup() {
      // The group index wraps, so stepping back from group 0 reaches the last group.
      this.groupIndex--;
      if(this.groupIndex < 0) {
         this.groupIndex = this.groupCount - 1;
      }

   }

   private final void nextGroup() {
      ++this.groupIndex;
      if(this.groupIndex > this.groupCount - 1) {
         this.groupIndex = 0;
      }

   }

   private void prevItem() {
      --this.selectedIndex;
      // The selection wraps: moving up from the first item reaches the last, and nextItem wraps
      // the other way.
      if(this.selectedIndex < 0) {
         this.selectedIndex = this.itemCount - 1;
      }

      this.selectedOffset = this.selectedIndex % this.pageSize;
   }

   private void nextItem() {
      ++this.selectedIndex;
      if(this.selectedIndex >= this.itemCount) {
         this.selectedIndex = 0;
      }

      this.selectedOffset = this.selectedIndex % this.pageSize;
   }

   public void setSelected(int index) {
      this.selectedIndex = index;
      // Only an index past the end is clamped, to the last item or to 0 for an empty group. The
      // page is then recomputed so that it holds the selection.
      if(this.selectedIndex >= this.itemCount) {
         this.selectedIndex = this.itemCount - 1;
         if(this.selectedIndex < 0) {
            this.selectedIndex = 0;
         }
      }

      this.computePaging();
      this.selectedOffset = this.selectedIndex % this.pageSize;
   }

   public int getSelected() {
      return this.selectedIndex;
   }

   public int getPage() {
      return this.currentPage;
   }

   public int getPageSize() {
      return this.pageSize;
   }

   public int getPageCount() {
      return this.pageCount;
   }

   public int getGroup() {
      return this.groupIndex;
   }

   public int getOffset() {
      return this.selectedOffset;
   }

   public boolean isEmpty() {
      // Checks the current group's names, not the visible page.
      if(this.groupNames == null) {
         return true;
      } else if(this.groupNames.length == 0) {
         return true;
      } else {
         return false;
      }
   }
}
