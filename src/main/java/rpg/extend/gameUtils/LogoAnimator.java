/*
 * Picks a random logo image, start position, speed, step and duration for one logo appearance. The
 * three images are loaded once from frames 8, 9 and 10 of one resource into a static cache shared
 * by all instances. Calling initLogo again re-rolls every value.
 */
package rpg.extend.gameUtils;

import javax.microedition.lcdui.Image;

import module.utils.ResourceUtils;
import rpg.basic.info.GameData;
import rpg.basic.util.DrawUtil;

public class LogoAnimator {

	public LogoAnimator() {
		initLogo();
	}

    public  void initLogo(){
        if (images==null){
            try {
                images = new Image[3];
                Image im=ResourceUtils.loadImage("/res/gamelogo.bin",8);
                images[0]=im;
                im=ResourceUtils.loadImage("/res/gamelogo.bin",9);
                images[1]=im;
                im=ResourceUtils.loadImage("/res/gamelogo.bin",10);
                images[2]=im;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The random index selects one of the three cached images. Image 0 can be swapped for
        // image 2, depending on a second random draw.
        int index = DrawUtil.randomInt(3,true);
        image = images[index];

        if (DrawUtil.randomInt(1,true)==0&&index==0){
            image=images[2];
        }

        // The screen width is cut into quarter-width slots. Each coordinate is a random offset
        // inside a slot plus a random choice of slot.
        slotWidth = GameData.count/4;
        posX = DrawUtil.randomInt(slotWidth,true)+DrawUtil.randomInt(3,true)*slotWidth;
        posY = DrawUtil.randomInt(slotWidth,true)+DrawUtil.randomInt(3,true)*slotWidth;
        speed = SPEEDS[DrawUtil.randomInt(SPEEDS.length,true)];
        step = STEPS[DrawUtil.randomInt(STEPS.length,true)];
        tick = 0;
        frame = 0;
        duration = DURATIONS[DrawUtil.randomInt(DURATIONS.length,true)];
    }


	private int posX, posY, tick, frame, speed, step, duration;

	private Image image;
    private int slotWidth;

    private static final int SPEEDS [] = {1,2,3,4};
    private static final int STEPS [] = {2,3,4};
    private static final int DURATIONS [] = {50,70,90};
    private static Image[] images;

}
