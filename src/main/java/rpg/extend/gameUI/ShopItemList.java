/*
 * Builds a shop list from every record in database table 2 and handles buying. applyIndex sorts
 * the records into three groups by the type at field 2, keeps only those with a positive amount at
 * field 9, and stores each row's record id in extraTable. computeStat limits purchases by money,
 * and computeLabel charges for them and adds the items.
 */
package rpg.extend.gameUI;

import rpg.basic.db.RecordTable;
import rpg.basic.other.AttributeTable;
import rpg.extend.db.Database;
import rpg.extend.game.PetCenter;

public class ShopItemList extends AttributeTable {
   protected Database database;

   // How many of the item the player can afford, capped at 99.
   public int computeStat(int kind, int row, int col) {
      PetCenter.getInstance();
      // index holds the cap. Each valueTable entry is positive because applyIndex keeps only
      // positive amounts, so the divisor is nonzero. For example, money 250 at price 30 allows 8.
      this.index = 99;
      return Math.min(PetCenter.getInstance().getMoney() / this.valueTable[row][col], this.index);
   }

   public String computeLabel(int kind, int row, int col, int amount) {
      // A zero amount returns null and spends nothing.
      if(amount == 0) {
         return null;
      } else {
         int cost = amount * this.getValueAt(row, col);
         PetCenter center = PetCenter.getInstance();
         center.spendMoney(cost);
         switch(kind) {
         case 0:
         case 1:
         case 2:
         case 3:
            // Kinds 0 to 3 add the items and then fall through, so every kind refreshes count from
            // the money left and returns title.
            center.addItems(this.extraTable[row][col], amount);
         default:
            this.count = PetCenter.getInstance().getMoney();
            return this.title;
         }
      }
   }

   public void applyIndex(int index) {
      this.nameTable = new String[3][];
      this.levelTable = new int[3][];
      this.valueTable = new int[3][];
      this.extraTable = new int[3][];
      this.labelTable = new String[3][];
      this.values[0] = 0;
      this.values[1] = 0;
      this.values[2] = 0;
      this.count = PetCenter.getInstance().getMoney();
      this.database = Database.getInstance();
      // stat becomes the record count of table 2, so each scratch array can hold every record even
      // if all land in one group.
      this.stat = this.database.getTableSize(2);
      String[][] names = new String[3][this.stat];
      int[][] levels = new int[3][this.stat];
      int[][] amounts = new int[3][this.stat];
      int[][] extras = new int[3][this.stat];
      String[][] labels = new String[3][this.stat];
      int total = 0;

      // Sort records with a positive amount into their type group.
      int group;
      for(group = 0; group < this.stat; ++group) {
         RecordTable record = this.database.getRecord(2, group);
         // type must be 0, 1 or 2 to index the three groups. A record with a non-positive amount
         // is written but not counted, so the next record of that type overwrites its slot.
         int type = record.getValue(2);
         amounts[type][this.values[type]] = record.getValue(9);
         if(amounts[type][this.values[type]] > 0) {
            names[type][this.values[type]] = record.getName(1);
            levels[type][this.values[type]] = record.getValue(11);
            extras[type][this.values[type]] = group;
            labels[type][this.values[type]] = record.getName(0);
            this.values[type]++;
         }
      }

      // Trims each group's scratch arrays to the counted length.
      for(group = 0; group < this.values.length; ++group) {
         this.nameTable[group] = new String[this.values[group]];
         this.levelTable[group] = new int[this.values[group]];
         this.valueTable[group] = new int[this.values[group]];
         this.extraTable[group] = new int[this.values[group]];
         this.labelTable[group] = new String[this.values[group]];
         System.arraycopy(names[group], 0, this.nameTable[group], 0, this.values[group]);
         System.arraycopy(levels[group], 0, this.levelTable[group], 0, this.values[group]);
         System.arraycopy(amounts[group], 0, this.valueTable[group], 0, this.values[group]);
         System.arraycopy(extras[group], 0, this.extraTable[group], 0, this.values[group]);
         System.arraycopy(labels[group], 0, this.labelTable[group], 0, this.values[group]);
      }
   }
}
