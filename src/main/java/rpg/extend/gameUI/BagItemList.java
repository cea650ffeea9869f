/*
 * Lists the items the player holds, split into three groups, and handles selling them. applyIndex
 * must run first, because it sizes every table from PetCenter's three buffer lengths and fills
 * each row from a record in database table 2. computeStat and computeLabel read only rows that
 * exist after that call. A sale credits the amount times the row's value, removes the items by the
 * record id kept in extraTable, and refreshes count with the new money total.
 */
package rpg.extend.gameUI;

import rpg.basic.db.RecordTable;
import rpg.basic.other.AttributeTable;
import rpg.extend.db.Database;
import rpg.extend.game.PetCenter;

public class BagItemList extends AttributeTable {
   protected Database database;
   /**
    * Owned count for each group and row, filled in applyIndex from PetCenter.getItemCount and
    * returned by computeStat whatever the kind.
    */
   private int[][] ownedCounts;

   public int computeStat(int kind, int row, int col) {
      return this.ownedCounts[row][col];
   }

   public String computeLabel(int kind, int row, int col, int amount) {
      // A zero amount returns null before any money or item changes.
      if(amount == 0) {
         return null;
      } else {
         int cost = amount * this.getValueAt(row, col);
         PetCenter center = PetCenter.getInstance();
         center.addMoney(cost);
         switch(kind) {
         case 0:
         case 1:
         case 2:
            // With no break, kinds 0 to 2 remove the items and then fall into default, so every
            // kind refreshes count and returns title.
            center.subtractFromItem(this.extraTable[row][col], amount);
         default:
            this.count = PetCenter.getInstance().getMoney();
            return this.title;
         }
      }
   }

   public void applyIndex(int index) {
      PetCenter center = PetCenter.getInstance();
      this.database = Database.getInstance();
      this.values[0] = center.getBuffLengthA();
      this.values[1] = center.getBuffLengthB();
      this.values[2] = center.getBuffLengthC();
      this.nameTable = new String[3][];
      this.levelTable = new int[3][];
      this.valueTable = new int[3][];
      this.extraTable = new int[3][];
      this.labelTable = new String[3][];
      this.ownedCounts = new int[3][];

      for(int group = 0; group < this.values.length; ++group) {
         this.nameTable[group] = new String[this.values[group]];
         this.levelTable[group] = new int[this.values[group]];
         this.valueTable[group] = new int[this.values[group]];
         this.extraTable[group] = new int[this.values[group]];
         this.labelTable[group] = new String[this.values[group]];
         this.ownedCounts[group] = new int[this.values[group]];
      }

      for(int group = 0; group < this.values.length; ++group) {
         for(int row = 0; row < this.values[group]; ++row) {
            byte id = 0;
            switch(group) {
            case 0:
               id = center.getBufferA()[row];
               break;
            case 1:
               id = center.getBufferB()[row];
               break;
            case 2:
               id = center.getBufferC()[row];
               break;
            default:
               break;
            }

            RecordTable record = this.database.getRecord(2, id);
            this.nameTable[group][row] = record.getName(1);
            this.levelTable[group][row] = record.getValue(11);
            this.valueTable[group][row] = record.getValue(10);
            this.labelTable[group][row] = record.getName(0);
            this.ownedCounts[group][row] = center.getItemCount(id);
            // The record id is kept so computeLabel can later remove the matching item.
            this.extraTable[group][row] = id;
         }
      }

   }
}
