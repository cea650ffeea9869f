/*
 * Holds fixed game data as static members: name and option arrays, four music resource paths, a
 * sprite animation loaded from a resource when the class is first initialised, and two switch
 * lookups that map a map ID to a name and to a type code.
 */
package rpg.extend.game;

import module.ekernel.animation.SpriteAnimation;

/**
 * Static game data: location names and types by map ID, hero names,
 * the shared animation resource, music track paths and yes/no options.
 */
public class LocationTable {

    /**
     * Nine slots that start as null, since the array is created without values.
     */
    public static final String[] placeholderNames = new String[9];

    public static final String[] heroNames = {"Mộc Chỉ Phong", "Trương Lạc Dao", "Vương Nhược Khinh"};

    /**
     * Holds the four values 0 to 3 in order.
     */
    public static final int[] indices = {0, 1, 2, 3};

    /** Sprite animation loaded from resource. */
    public static final SpriteAnimation animation = SpriteAnimation.load("/res/ani.bin", 143, 1);

    /** MIDI music track paths. */
    public static final String[] musicPaths = {"/res/0.mid", "/res/1.mid", "/res/2.mid", "/res/3.mid"};

    /**
     * Index 0 is the affirmative choice and index 1 the negative one.
     */
    public static final String[] yesNoOptions = {"Có", "Không"};

    /**
     * Get the location name for a given map ID, or an empty string if the ID has none.
     */
    public static String getLocationName(int i) {
    	 // Several IDs share one name, so 8 and 46 both give the same rest-room name. IDs with no
    	 // case, such as 0, 53 or any negative value, fall through to the empty string below.
    	 switch (i) {
	        case 1: return "Ngũ Long Sơn";
	        case 2: return "Sườn Ngũ Long Sơn";
	        case 3: return "Chân Ngũ Long Sơn";
	        case 4: return "Lãnh Phong Lâm 1";
	        case 5: return "Lãnh Phong Lâm 2";
	        case 6: return "Lãnh Phong Lâm 3";
	        case 7: return "Đông Hải Ngư Thôn";
	        case 8: case 46: return "Phòng nghỉ";
	        case 9: return "Chính điện";
	        case 10: case 14: case 26: case 45: return "Nhà dân 1";
	        case 11: case 15: case 27: case 44: return "Nhà dân 2";
	        case 12: case 17: case 28: case 42: return "Cửa hàng";
	        case 13: case 16: case 29: case 43: return "Đạo trường";
	        case 18: return "Mật Cảnh Huyễn Lâm";
	        case 19: return "Bàn Câu Động 1";
	        case 20: return "Bàn Câu Động 2";
	        case 21: return "Bàn Câu Động 3";
	        case 22: return "Phong Nguyệt Cốc";
	        case 23: return "Ngọa Long Độ";
	        case 24: return "Ngoài Trấn Lãm Tiên";
	        case 25: case 52: return "Trấn Lãm Tiên";
	        case 39: return "Côn Luân Sơn";
	        case 40: return "Quảng trường Côn Luân Sơn";
	        case 37: case 56: return "Chân Côn Luân Sơn";
	        case 38: return "Sườn Côn Luân Sơn";
	        case 35: return "Đào Liễu Lâm 1";
	        case 36: return "Đào Liễu Lâm 2";
	        case 30: return "Bồng Lai Tiên Cảnh";
	        case 31: return "Hắc Phong Động 1";
	        case 32: return "Hắc Phong Động 2";
	        case 33: return "Hắc Phong Động 3";
	        case 34: return "Hiên Viên Miếu";
	        case 41: case 55: return "Đài đấu Côn Luân Sơn";
	        case 47: return "Phòng phụ";
	        case 50: return "Dốc Mười Lý";
	        case 51: return "Đông Hải Ngư Thôn";
	        case 48: return "Đường quan Bắc";
	        case 49: return "Đường quan Nam";
	        case 62: case 64: case 63: case 65: case 60: return "Bí Cảnh Thiên Ngoại";
        }
        return "";
    }

    /**
     * Sorts map IDs into three codes: the first case group returns 1, the second returns 0, and
     * any other ID returns 2. For example, 8 gives 1, 25 gives 0 and 18 gives 2. IDs 0, 53 and 54
     * get a type here even though getLocationName has no name for them.
     */
    public static int getLocationType(int L) {
        switch (L) {
            case 0: case 8: case 9: case 41: case 46: case 47: case 55: case 61: return 1;

            case 1: case 7: case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 25: case 26: case 27: case 28: case 29: case 39: case 40: case 42: case 45: case 53: case 54: return 0;
            default:
                return 2;
        }
    }
}
