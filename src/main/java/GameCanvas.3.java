import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	static boolean ready = false;
	private int textLine;
	private int textOffset;
	private int textTimer;
	private boolean OVER = false;
	private String[] textstrs = null;
	private static int missionStage = 0;
	static boolean stateFlag = false;
	private static int animFrame3 = 0;
	private static String[] extraTexts = null;
	private static String[] altMenuLabels;
	private static int[][] valueTable;

	// 当前游戏状态
	static byte gameState;

	//游戏循环线程
	private Thread gameThread;

	//帧间隔
	private static int frameDelay;

	public static int screenWidth; //240
	public static int screenHeight;
	private static Image loadIcon;
	private static Image loadIcon2;

	//声音开关
	private static byte menuState;

	//游戏角色
	private static PlayerState[] sprites;
	// 特效
	private static Effect[] effects;
	private int spriteId;
	private static int frameCounter;
	public int chapterIndex;
	private int[] male;
	private byte cursor;
	private int mode;
	private Player music;
	public static int backButtonMode;
	private static byte[] equipArr;
	private static byte[] bag;
	private static byte[] storeBag;
	private static int refreshFlag;

	private iApp app = null;
	private Form confirmForm = null;
	private Form EXTForm = null;
	private static int animDelay;
	private int[] baseOffsets = {16, 14, 5, 1, -3, -2, 2};
	private int[] swingOffsets;
	//动画帧表：每行第7项为持续时间
	private int[][] animFrames;

	public GameCanvas(iApp app) {
		int[] offsets = {16, 12, 2, -8, -12};
		swingOffsets = new int[]{18, 15, -2, 0};
		// Values are copied from baseOffsets, swingOffsets and animDelay when the table is built,
		// so later changes to those do not reach it. swingOffsets must be assigned first, as
		// above.
		animFrames = new int[][]{{2, baseOffsets[6], 0, baseOffsets[6], 1, baseOffsets[6], 500}, {2, baseOffsets[2], 0, baseOffsets[2], 1, baseOffsets[2], animDelay},
				{2, baseOffsets[1], 0, baseOffsets[1], 1, baseOffsets[1], animDelay}, {2, baseOffsets[0], 0, baseOffsets[0], 1, baseOffsets[0], animDelay, 2},
				{-1, swingOffsets[0], -1, swingOffsets[0], -1, swingOffsets[0], animDelay}, {-1, swingOffsets[0], 5, swingOffsets[0], -1, swingOffsets[0], animDelay},
				{-1, swingOffsets[0], 5, swingOffsets[1], -1, swingOffsets[0], animDelay}, {-1, swingOffsets[0], 5, swingOffsets[2], -1, swingOffsets[0], animDelay},
				{-1, swingOffsets[0], 5, swingOffsets[3], -1, swingOffsets[0], animDelay}, {-1, swingOffsets[0], 5, swingOffsets[0], -1, swingOffsets[0], animDelay},
				{-1, swingOffsets[0], 5, swingOffsets[1], 5, swingOffsets[0], animDelay, 1}, {-1, swingOffsets[0], 5, swingOffsets[2], 5, swingOffsets[1], animDelay},
				{5, swingOffsets[0], 5, swingOffsets[3], 5, swingOffsets[2], animDelay}, {5, swingOffsets[1], 5, swingOffsets[0], 5, swingOffsets[3], animDelay},
				{5, swingOffsets[2], 5, swingOffsets[1], 5, swingOffsets[0], animDelay}, {5, swingOffsets[3], 5, swingOffsets[2], 5, swingOffsets[1], animDelay},
				{5, swingOffsets[0], 5, swingOffsets[3], 5, swingOffsets[2], animDelay}, {5, swingOffsets[1], 5, swingOffsets[0], 5, swingOffsets[3], animDelay},
				{5, swingOffsets[2], 2, baseOffsets[0], 5, swingOffsets[0], animDelay}, {5, swingOffsets[3], 2, baseOffsets[1], 5, swingOffsets[1], animDelay},
				{5, swingOffsets[0], 2, baseOffsets[2], 5, swingOffsets[2], animDelay}, {5, swingOffsets[1], 2, baseOffsets[3], 5, swingOffsets[3], animDelay},
				{5, swingOffsets[2], 2, baseOffsets[4], 5, swingOffsets[0], animDelay}, {5, swingOffsets[3], 2, baseOffsets[5], 5, swingOffsets[1], animDelay},
				{3, baseOffsets[0], 2, baseOffsets[6], 5, swingOffsets[2], animDelay}, {3, baseOffsets[1], 2, baseOffsets[6], 5, swingOffsets[3], animDelay},
				{3, baseOffsets[2], 2, baseOffsets[6], 5, swingOffsets[0], animDelay}, {3, baseOffsets[3], 2, baseOffsets[6], 5, swingOffsets[1], animDelay},
				{3, baseOffsets[4], 2, baseOffsets[6], 5, swingOffsets[2], animDelay}, {3, baseOffsets[5], 2, baseOffsets[6], 5, swingOffsets[3], animDelay},
				{4, baseOffsets[0], 2, baseOffsets[6], 3, baseOffsets[6], animDelay}, {4, baseOffsets[1], 2, baseOffsets[6], 3, baseOffsets[6], animDelay},
				{4, baseOffsets[2], 2, baseOffsets[6], 3, baseOffsets[6], animDelay}, {4, baseOffsets[6], 2, baseOffsets[6], 3, baseOffsets[6], 1000}};
		this.setFullScreenMode(true);
		this.app = app;
		// Width is fixed at 240 whatever the real width is.
		screenWidth = 240;
		screenHeight = getHeight();
		Runtime.getRuntime();

		// Only heights of 182, 144 and 220 are remapped; any other height keeps the real value and
		// leaves backButtonMode as it was, which is 0 on first load.
		if(screenHeight==182){
			backButtonMode=1;
			screenHeight=204;
		}else if(screenHeight==144){
			backButtonMode=0;
			screenHeight=208;
		}else if(screenHeight==220){
			backButtonMode=2;
			screenHeight=220;
		}

		if(backButtonMode==3){
			String s[]={"Chi\u00ea\u0301n now","L\u01b0u tr\u01b0\u0303","Vh huy\u00ea\u0301tl\u00ea\u0323",
					"V\u1ec1 c\u00e1c tr\u00f2 ch\u01a1i","Th\u00eam Tr\u00f2 ch\u01a1i",
					"Tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i"};
			menuItems=s;
			s=new String[]{"Tr\u1edf v\u1ec1 Game","L\u01b0u tr\u00f2 ch\u01a1i",
					"Tho\u00e1t kh\u1ecfi tr\u00f2 ch\u01a1i"};
			altMenuLabels=s;
		}
		else if(backButtonMode==1)
			controlsHelp[0]="\n故事背景：几千年以来，人类一直为了自己的信仰与利益而不断的进行着一场场正义或邪恶的战争。在一次巨大的浩劫之后，一群有正义感人成立了一个秘密组织，目标就是要铲除那些为了获得财富和权力而疯狂杀戮的人们。他们拥有强大的意念力和近身格斗技巧，他们并不直接使用魔法，而是借助某些有魔力的物品来施展类似元素魔法的威力。虽然关于他们的传说已广为人知，但几乎没有人在战场上见识过这些神秘的人物。。。。。。而今，一场灾难正在悄悄的降临，而这些神秘强大的斗士已经作好了战斗的准备。\n\n按键帮助：\n方向键及2、4、6、8键: 四方向行走\n左软键：系统菜单、取消\n右软键：游戏菜单、确定\nOk和5键：砍杀\n";

		male=new int[2];
		male[0]=16;
		male[1]=14;
		cursor=3;
		equipArr=new byte[4];
		bag=new byte[36];
		storeBag=new byte[36];

		if(confirmForm==null){
			confirmForm=new Form("Thoa\u0301t nak ?");
			confirmForm.addCommand(new Command("Co\u0301",Command.EXIT,0));
			confirmForm.addCommand(new Command("Kh\u00f4ng",Command.OK,1));
			confirmForm.setCommandListener(this);
		}
		if(EXTForm==null){
			EXTForm=new Form("Tr\u1edf l\u1ea1i menu");
			EXTForm.addCommand(new Command("Co\u0301",Command.EXIT,0));
			EXTForm.addCommand(new Command("Kh\u00f4ng",Command.OK,1));
			EXTForm.setCommandListener(this);
		}

		gameState = 1;

		// sprites and effects are not created here; both must already exist or these loops throw
		// NullPointerException.
		for(int i=0;i<sprites.length;i++){
			sprites[i] = null;
		}
		for(int i=0;i<effects.length;i++){
			effects[i] = null;
		}
		frameDelay = 80;

		// Started last so the loop thread sees every field set above.
		gameThread = new Thread(this);
		gameThread.start();
	}

	protected final void showNotify() { //焦点进入Canvas
		//状态>=2时恢复音乐
		if(gameState>=2&&backButtonMode!=3){
			startMusic();
		}
		refreshFlag=1;
	}

	protected final void hideNotify() { //焦点离开Canvas
		//状态>=2时停止音乐
		if(gameState>=2&&backButtonMode!=3){
			stopMusic();
		}
		refreshFlag=1;
		// Passes mode to keyReleased when the canvas is hidden.
		keyReleased(mode);
	}

	// 开始播放音乐
	private void startMusic() {
		// Any exception, including a null player, is swallowed.
		if(menuState==0)
			return;
		try {
			music.start();
		} catch (Exception _e) {
		}
	}

	// 停止播放音乐
	private void stopMusic() {
		if(menuState==0)
			return;
		try {
			music.stop();
			music.realize();
		} catch (Exception _e) {
		}
	}

	// 删除音乐
	public final void releaseMusic() {
		if (music != null) {
			try {
				// 400 is Player.STARTED. deallocate and close run either way, and their exceptions
				// are not caught here.
				if (music.getState() == 400) {
					music.stop();
				}
			} catch (Exception e) {
			}
			music.deallocate();
			music.close();
			music = null;
		}
	}

	// 切换背景音乐开关
	private void toggleMusic() {
		// When turning on, menuState is set before startMusic, and when turning off, music is
		// stopped before clearing it. startMusic and stopMusic do nothing while menuState is 0.
		if (menuState==0) {
			menuState=1;
			startMusic();
		} else {
			stopMusic();
			menuState=0;
		}

	}

	//保存声音设置到记录1
	public static void saveSoundState() {
		byte[] bs = new byte[1];
		bs[0] = menuState;
		try {
		RecordStore rs=RecordStore.openRecordStore("SND", true);

		// RMS record IDs start at 1, so the first addRecord creates record 1. Errors are
		// swallowed, and the store stays open if one occurs.
		if(rs.getNumRecords() > 0){
			rs.setRecord(1, bs, 0, bs.length);
		}
		else{
			rs.addRecord(bs, 0, bs.length);
		}
		rs.closeRecordStore();
		} catch (Exception _e) {
		}

	}

	private void setGameState(byte gs) {
		gameState = gs;
		// Every state change restarts frameCounter.
		frameCounter = 0;
		switch (gameState) {
			case 0:
				loadIcon=null;
				loadIcon2=null;
				break;
			case 31:
				// Icons are loaded once and kept until state 0 clears them.
				if(loadIcon==null)
					loadIcon=loadImage("/loadIcon.png");
				if(loadIcon2==null)
					loadIcon2=loadImage("/loadIcon2.png");
				break;
			case 32:
				animFrame3=0;
				break;
			case 33:
				// missionStage must be at least 1. Wrap width is screenWidth-50, e.g. 240-50=190.
				textstrs=wrapText(missionTexts[chapterIndex][missionStage-1],screenWidth-50);
				textLine=0;
				textOffset=0;
				textTimer=0;
				OVER=false;
				break;
			case 34:
				// findSpriteById must find spriteId, and its typeIndex must be at least 11, since
				// tips starts at type 11.
				PlayerState p=findSpriteById(spriteId);
				textstrs=wrapText(tips[p.typeIndex-11],screenWidth-50);
				textLine=0;
				textOffset=0;
				textTimer=0;
				OVER=false;
				break;
			default:
				break;
		}

	}
}
