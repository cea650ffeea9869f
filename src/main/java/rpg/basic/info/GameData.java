/*
 * Static game state: two fixed word arrays, two shared counters and the script file bytes, which
 * loadScript reads whole and leaves null if reading fails.
 */
package rpg.basic.info;

import module.utils.ResourceUtils;

public class GameData {
   public static String[] labelsA = new String[]{"Thất", "bại", "là", "mẹ", "của", "thành", "công"};
   public static String[] labelsB = new String[]{"Đại hiệp", "hãy", "tiếp", "tục", "cố", "tục", "gắng"};
   public static byte[] scriptData;
   public static int index;
   public static int count;

   public static final void loadScript() {
      scriptData = ResourceUtils.readResource("/res/script.bin");
   }
}
