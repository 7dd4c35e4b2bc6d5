/*
 * Runs a scene held in a data archive: a background thread opens the archive, builds the SimObject
 * tree and hands control to SceneEngine.runLoop, while this class renders the tree into its own
 * pixel buffer and routes input to it. run() tries four archive locations, checks the header
 * version, sizes the object tables, applies page parameters through SetupValueForInit, then builds
 * a MemoryImageSource buffer scaled by ZoomW/ZoomH. Each redraw goes through updateDisp:
 * startUpDateDispData, upDateDispDataAndChild, endUpDateDispData and updatePaint, with dirty
 * rectangles kept in UpDateRectList. Queued input is drained by EventExec, and ErrCode gates
 * painting and the lifecycle. Page scripts reach variables through getId/get/put or through
 * ActionEvents with ids 5050 to 5071 handled in processEvent.
 */
package lanlezo;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/**
 * The Runnable body is run(), which start() launches once on runThread; that thread loads the data
 * and then stays inside SceneEngine.runLoop until the simulation ends.
 */
public class Applet1
   extends Applet
   implements Runnable {

//--------------------------------------------------------------------------

   public int lanlezo_active = 0;

   /**
    * Printed by run as major.minor.patch using /10000, /100 %100 and %100, so 90709 prints as
    * 9.7.9.
    */
   public int VersionNum = 90709;

//--------------------------------------------------------------------------
// サンプル設定データ 読み込み関連
//--------------------------------------------------------------------------

   private boolean standaloneMode = false; // Parameter
   /**
    * When true, this_keyReleased swallows the releases of key codes 113, 114 and 115 before they
    * reach the engine.
    */
   boolean DebugF = false; // DebugMode

   int NestCheck = 0;

   /**
    * Loadurl holds the URL of the archive that was opened; Nexturl is set by paint from ExecStr,
    * and run opens it once the simulation loop returns.
    */
   URL Loadurl, Nexturl = null;

   Panel FocusPanel; // ロード後のフォーカス設定用 Panel
   /**
    * Progress on a 0 to 1000 scale: updateDisp sets 500 to 999 while loading visible images,
    * updatePaint sets 1000 after its first paint, and paint draws a bar of
    * LoadProgress*8*width/10000 pixels, so 500 on a 400 px applet gives 160 of the 320 px bar.
    */
   int LoadProgress = 0;

   /**
    * Root of the object tree read by run; it is also ObjTbl[0] and its own root, and is set back
    * to null when initial setup leaves an error code so paint shows the error instead.
    */
   public SimObject rootObj = null;
   /**
    * Page being shown and edited; run makes it the root, and all hit testing and drawing
    * coordinates are measured from its centre.
    */
   SimObject EditObj = null;
   ResourceArchive pFile = null;

   /**
    * Object count read from the archive right after the header; ObjTbl, ValDataTbl and
    * ConnectorTbl are all allocated with this length.
    */
   int LoadDataTblCount = 0;
   SimObject[] ObjTbl = null;
   ValueData[] ValDataTbl = null;

   NetworkNode[] ConnectorTbl = null;

   private Thread runThread = null;

   /**
    * True when either zoom factor differs from 1, which switches updatePaint to scaled drawing.
    */
   boolean ZoomedF = false; // 画面拡大時
   /**
    * Set by a string comparison of java.version with "1.4"; when true and zoomed, a prescaled copy
    * of the buffer is kept in scaledBuffer.
    */
   boolean IEVMVersionF = false; // Java のバージョンが 1.4 未満の場合
   /**
    * Window size divided by page size, recomputed on resize; mouse positions are divided by these
    * to get page pixels.
    */
   double ZoomW, ZoomH;
   int EditObjWidth, EditObjHeight;
   private int windowWidth;
   private int windowHeight;

   /**
    * Cleared when bit 0 of the flags word in SaveHTMLParam.dat is set.
    */
   boolean UsePageUpDownKeyF = true; // PageUp,PageDown Key を使用する
   boolean ShowHintF = false;

   /**
    * Union of selection frames returned during updatePaint; the next updateDisp adds it to the
    * dirty list when it touches any dirty rectangle, then clears it.
    */
   Rectangle DispDrawDragRect = null; // For DragRect
   /**
    * Object being dragged out of the applet window; while set, mouse moves are ignored, and the
    * next release opens a runtime window for it through ShowRunTimeWin.
    */
   SimObject DragFromWindowObj = null;
   /**
    * Tracked from key codes 16 and 17 even while events are masked, so modifier state stays
    * current.
    */
   boolean g_ShiftKey_DownF = false, g_ControlKey_DownF = false;

   /**
    * Last hint text passed to ShowHint; this_mouseMoved compares the new text against it before
    * showing.
    */
   String Hint = "";

   /**
    * ARGB fill used for every repaint; SetupValueForInit forces the alpha byte to 0xff and uses
    * opaque white when no settings entry exists.
    */
   int BackColor = 0;

   /**
    * Nonzero enables the DrawBoard overlay and its F3 to F9 and Insert keys; run keeps only the
    * low 8 bits before creating WBMode.
    */
   public int WBModeNo = 0;
   DrawBoard WBMode = null;

   /**
    * Filled by run with seven 64x64 canvases decoded one after another from the
    * "IconSysColorData.0" archive entry, only when that entry exists.
    */
   PixelCanvas[] ObjIconImg = new PixelCanvas[7];
   PixelCanvas[] ObjIconImg2 = new PixelCanvas[7];

   SceneEngine SimMainF = null; // シミュレータ
   TransitionRenderer AnimEffect = new TransitionRenderer(); // ボタンのアニメ描画用
   /**
    * PageDialog windows created by ShowRunTimeWin; destroy hides them, updateDisp repaints each,
    * and UpDateMouseOver checks their inside flags.
    */
   ObjectList RunTimeWinList = new ObjectList(); // ランタイム表示ウィンドウ一覧

   Color ControlColor;

   // 音環境対応
   boolean UseSoundObjF = false;
   /**
    * Looping sound loaded from Base_FolderName + "00.au" when UseSoundObjF is set; stop halts it,
    * start loops it again, and run stops it after the simulation ends.
    */
   AudioClip baseAudioClip = null;

//--------------------------------------------------------------------------
// 描画処理関連
//--------------------------------------------------------------------------

   private Image bufferImage = null; //描画バッファ Image
   /**
    * Animated source over bufferPixels, so each newPixels call pushes just the changed region into
    * bufferImage.
    */
   private MemoryImageSource bufferSource; //描画バッファイメージソース
   /**
    * Page-sized ARGB pixels with a row stride of EditObjWidth, filled with 0xffffffff (opaque
    * white) before the first frame.
    */
   private int[] bufferPixels = null; //描画バッファ Pixels
   /**
    * Prescaled instance of bufferImage, kept only on VMs flagged by IEVMVersionF when zoomed;
    * otherwise null and drawImage scales directly.
    */
   private Image scaledBuffer = null; // スケーリングバッファ

   /**
    * Nesting guard for updateDisp: while nonzero, calls only set DelayedUpDateDispF; destroy sets
    * 1000 so no redraw starts after shutdown.
    */
   int DrawBusy = 0; // 描画開始 Set / 終了 Clr 多重防止
   /**
    * Set to ask for another redraw: by paint while running, by a new runtime window, and by
    * updateDisp when a call was deferred during drawing.
    */
   boolean UpDateDispReqF = false; // 単発更新要求時セット
   boolean DelayedUpDateDispF = false; // 更新リクエストの先送りフラグ
   /**
    * Flat list of x, y, width, height quadruples; a width of 0 marks an entry already merged away,
    * and run sizes it at 8*(objcount+2), two rectangles per loaded object plus two spares.
    */
   int[] UpDateRectList = null;
   int UpDateRectListCount = 0;

   // 表示オブジェクトのコピーリスト
   ObjectList DispDataList = new ObjectList();

   private Graphics appGraphics = null;

   /**
    * 0 means running normally; SetErrCode and paint use 1 load error, 2 version mismatch, 3
    * password, 4 saved data error, 5 link failure, while 1000 marks a stopped or destroyed applet.
    */
   int ErrCode = 0; // 1:データ読み込みエラー

   String CompanyName, UserName, SerialNo;

   /**
    * Per-thread script slots used by Execute: up to 100 threads each get their own
    * ScriptInterpreter, and ExecCount holds how deeply that thread is nested in execute.
    */
   Thread[] ThreadTbl = new Thread[100];
   ScriptInterpreter[] ExecDMTbl = new ScriptInterpreter[100];
   int[] ExecCount = new int[100];

   /**
    * Thread that asked all other script threads to pause; Execute makes new calls wait while it is
    * set.
    */
   Thread SleepOtherReqThread = null;
   int ThreadCount = 0;

   /**
    * Running draw-order number, reset per redraw pass and stored in each DispData.size by
    * upDateDispData.
    */
   int DispDataNo = 0;

   /**
    * Image tracker for preloading; slot i of the preload tables uses tracker id 200 + i.
    */
   MediaTracker mediaTracker; // 事前読み込み関連

   /**
    * Data folder prefix with a trailing slash, "../" prepended when the archive was found one
    * level up; image, sound and F2 help URLs are built from it.
    */
   String Base_FolderName;

   Object g_ControlOfLastMouseEvent;
   /**
    * True while the simulation is running; script API calls return defaults while it is false, and
    * SetErrCode clears it.
    */
   boolean g_RunF = false;
   boolean g_EndF = false;
   /**
    * Starts true; every mouse and key handler returns at once while it is set, and destroy sets it
    * again.
    */
   boolean g_MaskEventF = true;
   boolean g_DisableLockedLinkF = false;

   /**
    * SimBinding objects requested through getId; a variable's id is its index in this list, so
    * entries are only ever appended.
    */
   ObjectList CommValDataList = new ObjectList();

   /**
    * Nonzero while a getId call is searching or appending, making other callers wait.
    */
   int GetIdBusy = 0;

   /**
    * Width of ten '0' glyphs in 27 pt Dialog plus one, measured by start.
    */
   int FontDefWidth200;

//--------------------------------------------------------------------------
// マウスイベント処理関連
//--------------------------------------------------------------------------

   int MouseDownBits = 0; // 0x0001:Left
   SimObject ObjAtMouse = null; // from GetItemAtPos
   int RectPosTypeAtMouse = 0; // 1:Body 2～: 離れ点の位置
   /**
    * Part of the hit object under the pointer, set by GetItemAtPosForSim: 0 nothing, 1 body, 2 to
    * 9 the edge and corner handles, 10 a chart hit, 11 a transparent fallback.
    */
   int RectPosType = 0; // 1:Body 2～: 離れ点の位置
   /**
    * MouseDragedF turns true once the pointer is more than 5 px from the press point (squared
    * distance over 25); MouseEnterdF follows enter and leave events.
    */
   boolean MouseDragedF = false, MouseEnterdF = false, Mouse_1stEneterdF = true;

   int MouseDownX = 0, MouseDownY = 0; // クリック時の座標保存
   int LastMouseMoveX = 0, LastMouseMoveY = 0;
   int MouseCheckTimer = 0;
   boolean MouseMovedAfterUpF = false;

   int MouseUpX = 0, MouseUpY = 0; // ドラッグ検定用

//--------------------------------------------------------------------------
// シミュレート関連
//--------------------------------------------------------------------------

   int EventCountMax = 256;
   int EventSPos = 0, EventEPos = 0;
   /**
    * Parallel per-slot event data; for key events EventTblX carries the key code and EventTblY the
    * typed character, and EventRunTimeF names the PageDialog that owns the event or null for the
    * applet itself.
    */
   int EventType[] = new int[EventCountMax];
   PageDialog EventRunTimeF[] = new PageDialog[EventCountMax];
   int EventTblX[] = new int[EventCountMax];
   int EventTblY[] = new int[EventCountMax];
   long EventTblWhen[] = new long[EventCountMax];
   int EventTblCount[] = new int[EventCountMax];
   FormControl EventTblTControlObjData[] = new FormControl[EventCountMax];

   Object EventSource[] = new Object[EventCountMax];

   int MouseMoveEventIdx = -1;
   int MouseDragEventIdx = -1;

//--------------------------------------------------------------------------
// リンク処理関連
//--------------------------------------------------------------------------

   boolean ExecReqF = false;
   String ExecStr;

//--------------------------------------------------------------------------
// 事前読み込み関連
//--------------------------------------------------------------------------

   int PreLoadMax = 2;
   /**
    * Heap-use threshold in bytes: preLoad pauses above it and CheckFreeObjDataImg releases
    * off-screen images; SetupValueForInit can change it.
    */
   long MaxObjDataImgSize = 0x2000000; // 32M
   long UsedMem = 0;
   SimObject[] PreLoadObjTbl = new SimObject[PreLoadMax];
   int[] PreLoadPageNoTbl = new int[PreLoadMax];
   Image[] PreLoadImageTbl = new Image[PreLoadMax];
   int MinPreLoadPageDiff;
   SimObject MinPreLoadObj;
   int MinPreLoadPageNo;
   String MinPreLoadFileName;
   /**
    * Set once a preload round finds nothing left to load, so later preLoad calls return at once.
    */
   boolean PreLoadAllEndF = false;
   /**
    * One-pixel placeholder written over released frames; it is compared by identity, so a frame
    * equal to FreeImg counts as already released.
    */
   PixelCanvas FreeImg = new PixelCanvas(0, 0, 1, 1);

   /**
    * Request bits; loaddata sets 0x04 for a link load.
    */
   int LoadSaveCallReq = 0; // &1:通常ロード  &&2:ロード&置き換え  &&4:リンクロード
   String LoadReqStr = "";
   ObjectList LoadSaveDiffDataList = null; // 差分データ記録用
   int OrgAndNewIdTbl[] = null;
   int OrgAndNewIdTblIdx;

//--------------------------------------------------------------------------
// パスワード設定関連
//--------------------------------------------------------------------------

   String PassWordStr;
   boolean UsePassWordF = false; // データ使用パスワード

//--------------------------------------------------------------------------
// デバッグ用 時刻表示
//--------------------------------------------------------------------------

   long LastTime = -1;

   PixelCanvas[] g_ImgTbl;
   int g_DebCount = 0;

   /**
    * Prints the message with the milliseconds since the previous call; the first call prints 0.
    */
   void _DispTime(String message){
      Date d = new Date();
      if (LastTime == -1){
         System.out.println(message + " dt =  0");
      } else {
         System.out.println(message + " dt =  " + (d.getTime() - LastTime));
      }
      LastTime = d.getTime();
   }

   /**
    * Before showing the dialog, sets ErrCode 3 and suspends the engine, so paint shows the waiting
    * message and nothing runs in the meantime.
    */
   void CheckPassWord() {
      if (UsePassWordF) {
         ErrCode = 3;
         SimMainF.setSuspended(true);

         Frame FF = getFrame();
         Dimension vv = Toolkit.getDefaultToolkit().getScreenSize();
         // The 300x200 dialog is centred by subtracting half its size, e.g. a 1024x768 screen
         // gives 362, 284.
         int sw = vv.width / 2 - 150;
         int sh = vv.height / 2-100;

         PasswordDialog DD = new PasswordDialog(FF, "Password", false);
         DD.applet = this;
         DD.password = PassWordStr;

         DD.setBounds( sw,sh, 300, 200);
         DD.setVisible(true);
      }
   }

   /**
    * One preload round: each slot whose image has finished is handed to its object's behavior and
    * freed, and each free slot is refilled with the next candidate found by FindPreLoadObj.
    */
   void preLoad(){
      int i;
      if (PreLoadAllEndF) return;
      if (ErrCode != 0) return;

      // Above the memory threshold no new image is started until CheckFreeObjDataImg brings
      // UsedMem down.
      if (UsedMem > MaxObjDataImgSize) return;

      // Assume everything is done; any slot still busy or refilled below resets it to false.
      PreLoadAllEndF = true;

      for (i = 0; i < PreLoadMax; i++){
         if (PreLoadObjTbl[i] != null){
            PreLoadAllEndF = false;
            // MediaTracker.checkID with load true returns true once every image under the id has
            // finished, errored or aborted, and starts loading otherwise.
            if (mediaTracker.checkID(200 + i, true)){ // イメージロード 100%

               // SetImage
               PreLoadObjTbl[i].behavior.loadFrameImage(PreLoadImageTbl[i], PreLoadPageNoTbl[i]);
               // Removing the image from the tracker lets id 200 + i be reused by the next image
               // in this slot.
               mediaTracker.removeImage(PreLoadImageTbl[i]);
               PreLoadObjTbl[i] = null;

            } else {
               // Slot still loading: leave it and look at the next slot.
               continue;
            }
         }
         if (PreLoadObjTbl[i] == null){
            MinPreLoadObj = null;
            // Before the first full paint only candidates with distance 0 are allowed, and the
            // round is kept open so preloading continues after loading ends.
            if (LoadProgress >= 1000) { // ロード開始後
               MinPreLoadPageDiff = 99999;
            } else {
               PreLoadAllEndF = false;
               MinPreLoadPageDiff = 1; // ロード初期の動画 1枚のみロード
            }
            if (FindPreLoadObj(rootObj) && MinPreLoadObj != null) {

               PreLoadAllEndF = false;
               // State 1 marks the object as having an image in flight, which keeps FindPreLoadObj
               // from choosing its single image again.
               MinPreLoadObj.state = 1; // 事前ロード中フラグON

               PreLoadObjTbl[i] = MinPreLoadObj;
               PreLoadPageNoTbl[i] = MinPreLoadPageNo;

               // The file name is relative to the code base and was built by FindPreLoadObj from
               // Base_FolderName.
               PreLoadImageTbl[i] = getImage( getCodeBase(), MinPreLoadFileName );

               mediaTracker.addImage( PreLoadImageTbl[i], 200 + i);
               mediaTracker.checkID(200 + i, true); // イメージロード開始

            } else {
               // No candidate left: the remaining slots stay empty for this round.
               return;
            }

         }
      }

   }

   /**
    * Returns the preload slot loading this page of the object, or -1 when no slot holds it.
    */
   int GetPreLoadIdx(SimObject SIP, int PageNoP){
      int i;
      for (i = 0; i < PreLoadMax; i++){
         if (PreLoadObjTbl[i] == SIP && PreLoadPageNoTbl[i] == PageNoP) return i;
      }
      return -1;
   }

   /**
    * Depth-first search for an image to preload; it records the chosen candidate in the MinPreLoad
    * fields, returns true while something in the subtree may still need loading, and advances
    * state to 2 when the object's own images are done and 3 when the whole subtree is.
    */
   boolean FindPreLoadObj(SimObject SIP){
      int pageNo, pageDiff, entryIdx, n;
      boolean RetF;
      boolean indisplayF;
      String FileName;
      SimObject tempobj;
      RetF = false;

      if (SIP.state <= 1) { // 2: 事前ロード完了 3:子オブジェクトも全部事前ロード完了

         pageDiff = -1;
         pageNo = 0;

         // Flag bit 0x10 marks an object on screen; off-screen candidates get 3 added to their
         // distance so visible ones come first.
         indisplayF = ((SIP.flags & 0x10) != 0);

         switch (SIP.kind) {
            case 7:
            case 13:
            case 14:
               // Only an object not yet visited whose first frame is still empty is considered;
               // kind 13 uses page key 0 in its archive entry name, the others page key 1.
               if (SIP.state == 0 && SIP.behavior.frames[0] == null) {
                  // 埋め込みではない場合だけ
                  if (SIP.kind != 13) {
                     entryIdx = SIP.loader.indexOf(SIP.getPath() + "!" + 1);
                  } else {
                     entryIdx = SIP.loader.indexOf(SIP.getPath() + "!" + 0);
                  }
                  if (entryIdx != -1) {
                     if (SIP.loader.sizes[entryIdx] > 0) {
                        // Entries that are empty or whose first data byte is 'r' or 's' are not
                        // loaded from a separate file.
                        if (SIP.loader.data[SIP.loader.starts[entryIdx]] != 'r' &&
                            SIP.loader.data[SIP.loader.starts[entryIdx]] != 's') {

                           if ( indisplayF) {
                              pageDiff = 0;
                           } else {
                              pageDiff = 0 + 3; // 画面外の場合 +3
                           }
                        }
                     }
                  }
               }
               break;
            case 8:
               {
                  int i2;
                  // Walks frames forward from the current one with wraparound, e.g. 5 frames with
                  // frameIndex 3 gives pages 3, 4, 0, 1, 2, and stops at the first empty frame
                  // that is not already loading.
                  for (i2 = 0; i2 < SIP.frameNames.length; i2++) {
                     // A frame beyond the allowed distance is not taken, but RetF stays true so
                     // the object is not marked as finished.
                     if (i2 + (indisplayF ? 0 : 3) >= MinPreLoadPageDiff) {
                        RetF = true;
                     } else {
                        tempobj = SIP;
                        pageNo = ( tempobj.frameIndex + i2) % tempobj.frameNames.length;

                        if (tempobj.behavior.frames[pageNo] == null &&
                            (tempobj.state != 1 || GetPreLoadIdx(tempobj, pageNo) == -1)) {

                           // 埋め込みではない場合だけ

                           entryIdx = tempobj.loader.indexOf(tempobj.getPath() + "!" +
                              pageNo);
                           if (entryIdx != -1) {
                              if (tempobj.loader.sizes[entryIdx] > 0) {

                                 if (tempobj.loader.data[tempobj.loader.starts[entryIdx]] != 'r' &&
                                     tempobj.loader.data[tempobj.loader.starts[entryIdx]] != 's') {

                                    pageDiff = i2 + (indisplayF ? 0 : 3); // 画面外の場合 +3

                                    break;
                                 }
                              }
                           }
                        }
                     }
                  }
               }
               break;
         }
         if (pageDiff != -1) {
            if (SIP.kind == 8) {
               // Multi-frame objects use one file per page, so origId 12 page 4 becomes
               // Base_FolderName + "12-4.jpg"; single-image kinds use origId + ".jpg".
               FileName = Base_FolderName + SIP.origId + "-" + pageNo + ".jpg";
            } else {
               FileName = Base_FolderName + SIP.origId + ".jpg";
            }
            MinPreLoadFileName = FileName;
            MinPreLoadPageDiff = pageDiff;
            MinPreLoadObj = SIP;
            MinPreLoadPageNo = pageNo;
            RetF = true;

            // Distance 0 is the best possible candidate, so the search stops without visiting
            // children.
            if (pageDiff == 0) return true; // 最優先 ロードオブジェクト発見
         }
      }

      // State 2 means the object's own images need nothing more; children are still searched
      // unless they have already reached state 3.
      if (! RetF) SIP.state = 2;
      if (SIP.children != null){
         for (n = 0; n < SIP.children.length; n++){
            tempobj = SIP.children[n];
            if (tempobj.state < 3) RetF |= FindPreLoadObj(tempobj);
         }
      }
      // State 3 means nothing in this subtree needs loading, so later searches skip it from its
      // parent.
      if (! RetF) SIP.state = 3;


      return RetF;

   }


   /**
    * Measures heap use, asks for collection when over MaxObjDataImgSize, and if still over
    * releases off-screen images and collects again; the final UsedMem is what preLoad compares.
    */
   void CheckFreeObjDataImg() {

      UsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
      if (UsedMem > MaxObjDataImgSize) System.gc();

      UsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
      if (UsedMem > MaxObjDataImgSize) {
         freeObjDataImgObj(rootObj);

         System.gc();
         System.runFinalization(); // ファイナライズでの完全開放のための処理

         UsedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
      }
   }

   /**
    * Replaces decoded frames with FreeImg so their memory can be reclaimed, then recurses into
    * every child; objects whose behavior is marked copied keep their frames, while their children
    * are still visited.
    */
   void freeObjDataImgObj(SimObject SIP) {
      int k, indisplayF;
      PixelCanvas tempPixImg;

      indisplayF = ((SIP.flags & 0x10) != 0)?1:0;

      if (! SIP.behavior.copied) { // ロック中はフリーにしない
         switch (SIP.kind) {
         case 7:
         case 13:
         case 14:
            // Single-image kinds release their image only when off screen.
            if (indisplayF == 0){ // 画面外の場合だけフリー
               tempPixImg = SIP.behavior.frames[0];
               if (tempPixImg != null){
                  if (tempPixImg != FreeImg) {
                     SIP.behavior.frames[0] = FreeImg;
                  }
               }
            }
            break;
         case 8:
            // Off-screen multi-frame objects release every frame; visible ones keep the current
            // and next frame, e.g. 4 frames at frameIndex 3 keep frames 3 and 0.
            if (indisplayF == 0) {
               for (k = 0; k < SIP.frameNames.length; k++) {

                  tempPixImg = SIP.behavior.frames[k];
                  if (tempPixImg != null) {
                     if (tempPixImg != FreeImg) {
                        SIP.behavior.frames[k] = FreeImg;
                     }
                  }
               }
            } else {
               // 画面表示中の場合
               PixelCanvas DontFreeImg1;
               PixelCanvas DontFreeImg2;

               DontFreeImg1 = SIP.behavior.frames[SIP.frameIndex];
               DontFreeImg2 = SIP.behavior.frames[(SIP.frameIndex + 1) % SIP.frameNames.length];

               for (k = 0; k < SIP.frameNames.length; k++) {

                  tempPixImg = SIP.behavior.frames[k];
                  if (tempPixImg != null) {
                     if (tempPixImg != FreeImg) {
                        if (tempPixImg != DontFreeImg1 && tempPixImg != DontFreeImg2) {
                           SIP.behavior.frames[k] = FreeImg;

                        }
                     }
                  }
               }
            }
            break;
         default:
            break;

         }
      }
      if (SIP.children != null) {
         for (k = 0; k < SIP.children.length; k++) {
            freeObjDataImgObj(SIP.children[k]);
         }
      }
   }

   //Get a parameter value
   String getParameter(String key, String def) {
      // In standalone mode values come from system properties; otherwise from applet parameters,
      // falling back to def when the parameter is absent.
      return standaloneMode ? System.getProperty(key, def) :
         (getParameter(key) != null ? getParameter(key) : def);
   }

   /**
    * Setup exceptions are printed and not rethrown, so the applet still comes up without listeners
    * if setupUi fails.
    */
   public void init() {
      try {
         setupUi();
      }
      catch(Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * ErrCode 1000 and DrawBusy 1000 stop all further painting and redraws; the engine is then
    * stopped and the call waits up to 300 times 100 ms (30 s) for g_RunF to drop.
    */
   public void destroy() {
      lanlezo_active = 0;
      g_MaskEventF = true;
      DrawBusy = 1000;
      ErrCode = 1000;
      if (runThread != null) {
         for (int i = 0; i < RunTimeWinList.size; i++){
            ((PageDialog)(RunTimeWinList.items[i])).setVisible(false);
         }
         if (SimMainF != null) SimMainF.stop();
         for (int i = 0; i < 300; i++) { // 最大 30秒
            if (!g_RunF) break;
            try {
               runThread.join(100);
            }
            catch (Exception e) {}
         }
      }
   }

   /**
    * The first call starts the loader thread; later calls resume the suspended engine and looping
    * sound only when no real error is set.
    */
   public void start () {

      FontDefWidth200 = getGraphics().getFontMetrics(new Font("Dialog" , 0,27)).stringWidth("0000000000") + 1;

      // Clears the 1000 left by stop so painting resumes; genuine error codes stay.
      if (ErrCode == 1000) ErrCode = 0;
      if (runThread == null) {
         runThread = new Thread(this);
         runThread.start();
      } else {
         if (SimMainF != null && ErrCode == 0) {
           SimMainF.setSuspended(false);

           if (baseAudioClip != null) baseAudioClip.loop();

         }
      }
   }

   /**
    * Records a load request for later handling by setting bit 0x04 of LoadSaveCallReq; strings
    * without a '?' are ignored.
    */
   public void loaddata(String datareq) {
      if (datareq.indexOf("?") == -1){
         return;
      }

      LoadReqStr = datareq;
      LoadSaveCallReq |= 0x04;

   }

   public String savedata() {
      String buf = "";
      // A fresh list is created before each save, so difference data never carries over between
      // saves.
      LoadSaveDiffDataList = new ObjectList(); // 差分データ記録用

      SaveDataManager sdmf = new SaveDataManager(this);
      buf = sdmf.saveData(EditObj);
      sdmf = null;

      return buf;
   }

   /**
    * Toggles the DrawBoard between read-only and editable, the same as the F3 key; does nothing
    * when the overlay is disabled.
    */
   public void wbdisp() {
      if (WBModeNo != 0){
         WBMode.readOnly = !WBMode.readOnly;
         WBMode.repaintAllButtons();
      }
   }

   /**
    * Suspends the engine and silences sound; ErrCode 0 becomes 1000 so paint and updatePaint do
    * nothing until start clears it.
    */
   public void stop () {
      if (SimMainF != null) {
         if (rootObj != null && ErrCode == 0) {
            SimMainF.setSuspended(true);
         }
      }

      if (ErrCode == 0) ErrCode = 1000;

      if (rootObj != null) rootObj.setRunning(true);


      if (baseAudioClip != null) baseAudioClip.stop();

   }


   //Component initialization
   private void setupUi() throws Exception {
      ThreadTbl[0] = null;
      ExecCount[0] = 0;

      ControlColor = new Color(236, 233, 216);

      this.addComponentListener(new ComponentResizeListener(this));

      this.addKeyListener(new AppletKeyForwarder(this));

      this.addMouseListener(new MouseHandler(this));
      this.addMouseMotionListener(new MouseMotionForwarder(this));

      this.setLayout(null);

      this.setFont(new Font("Dialog", Font.PLAIN, 11));

   }

   public void run() {
      InputStream FilePtr = null;
      String Cfg_FileName;

      String FolderName;
      String LoadData = "";

      int i, objcount = 0;

      // パラメーターからデータフォルダ名を得る
      FolderName = getParameter("FolderName");

      // パラメーターからロードデータ関連設定取得
      LoadData = getParameter("LoadData");

      // Archive lookup order: FolderName/00.dat, ../FolderName/00.dat, FolderName/00.bin,
      // ../FolderName/00.bin, with Base_FolderName changed to match the folder that is tried.
      Cfg_FileName = FolderName + "/" + "00.dat";

      // An initial LoadData parameter is queued through loaddata exactly like a later script call.
      if (LoadData != null && LoadData.length() != 0){
         loaddata(LoadData);
         LoadData = "";
      }

      LoadProgress = 0;
      repaint();

      try {
        // A 1 ms sleep lets the first repaint run before loading begins.
        runThread.sleep(1); // 他の処理を実行させるために
      }
      catch (InterruptedException e) {}

      // シミュレータ F 生成
      SimMainF = new SceneEngine(this);
      mediaTracker = new MediaTracker(this);


      try {
         Loadurl = new URL( getCodeBase(), Cfg_FileName); // url Create
         URLConnection urlConn = Loadurl.openConnection();
         FilePtr = urlConn.getInputStream(); // file open

         Base_FolderName = FolderName + "/";

      } catch (Exception e) {
         // Readry Open

         Cfg_FileName = "../" + FolderName + "/" + "00.dat";
         Base_FolderName = "../" + FolderName + "/";

         try{
            Loadurl = new URL( getCodeBase(), Cfg_FileName); // url Create
            URLConnection urlConn = Loadurl.openConnection();
            FilePtr = urlConn .getInputStream(); // file open

         } catch (Exception e2) {
            Cfg_FileName = FolderName + "/" + "00.bin";
            try{
               Loadurl = new URL( getCodeBase(), Cfg_FileName); // url Create
               URLConnection urlConn = Loadurl.openConnection();
               FilePtr = urlConn .getInputStream(); // file open

               Base_FolderName = FolderName + "/";

            } catch (Exception e3) {
               Cfg_FileName = "../" + FolderName + "/" + "00.bin";
               Base_FolderName = "../" + FolderName + "/";

               try{
                  Loadurl = new URL( getCodeBase(), Cfg_FileName); // url Create
                  URLConnection urlConn = Loadurl.openConnection();
                  FilePtr = urlConn .getInputStream(); // file open


               } catch (Exception e4) { // not found
               }
            }
         }
      }

      // Every location failed: the folder prefix is reset and error 1 reported; paint then shows
      // the file name.
      if (FilePtr == null){
         Base_FolderName = FolderName + "/";
         SetErrCode(1);
         return;
      }

      int n;
      try {

         DataInputStream pFileTemp = new DataInputStream(FilePtr);
         pFile = new ResourceArchive(pFileTemp ,  this);
         // A minor version of -1 means the header could not be read (error 1); versions above 400
         // are newer than this reader supports (error 2).
         if (pFile.versionMinor == -1){
            // error
            SetErrCode(1);
            return;
         }

         if (pFile.versionMinor > 400) {
            SetErrCode(2);

            return;
         }

         // The object count follows the header and sizes every per-object table before any object
         // is read.
         LoadDataTblCount = pFileTemp.readInt();

         ObjTbl = new SimObject[LoadDataTblCount];
         ValDataTbl = new ValueData[LoadDataTblCount];
         ConnectorTbl = new NetworkNode[LoadDataTblCount];

         for (i = 0; i < LoadDataTblCount; i++) {
            ObjTbl[i] = null;
            ValDataTbl[i] = null;
         }

         rootObj = new SimObject(null, pFile, 0);
         EditObj = rootObj;

         ObjTbl[0] = rootObj;
         rootObj.root = rootObj;

         // 自分の情報を読み込む
         rootObj.load(pFileTemp);

         pFile.readData(pFileTemp);

         pFileTemp.close();
         FilePtr.close();

         rootObj.ensureBehavior();

      } catch (IOException e5) {
         // error
         SetErrCode(1);
         return;
      } finally {
         try {
            FilePtr.close();
         } catch (IOException e6) {}
      }


      // Counts the objects that were actually created during loading, to size the dirty-rectangle
      // list.
      for (n = 0; n < LoadDataTblCount; n++) {
         if (ObjTbl[n] != null) objcount++;
      }

      UpDateRectList = new int[8 * (objcount + 2)];


      windowWidth = getSize().width;
      windowHeight = getSize().height;
      EditObjWidth = EditObj.width;
      EditObjHeight = EditObj.height;

      {
         // オブジェクトアイコン作成

         int idx = pFile.indexOf("IconSysColorData.0");
         if (idx != -1){
            pFile.setPosition(idx, 0);

            for (int i2 = 0; i2 < 7; i2++){
               ObjIconImg[i2] = new PixelCanvas(0,0 , 64, 64);
               ObjIconImg[i2].decodeFrom(pFile, idx);
            }

         }
      }

      // A window up to 2 px smaller than the page counts as the same size, so a 639 px window for
      // a 640 px page keeps ZoomW at 1, while 630 gives about 0.984.
      if (windowWidth < EditObjWidth){
         if (windowWidth - EditObjWidth >= -2){
            windowWidth = EditObjWidth;
         }
      }
      if (windowHeight < EditObjHeight){
         if (windowHeight - EditObjHeight >= -2){
            windowHeight = EditObjHeight;
         }
      }
      ZoomW = (double)windowWidth / (double)EditObjWidth;
      ZoomH = (double)windowHeight / (double)EditObjHeight;
      ZoomedF = (ZoomW != 1 || ZoomH != 1);

      IEVMVersionF = System.getProperty("java.version").compareTo("1.4") < 0; // Java のバージョンが 1.4 未満:true

      bufferPixels = new int[EditObjWidth * EditObjHeight];

      for (i = 0; i < bufferPixels.length; i++){
         bufferPixels[i] = 0xffffffff;
      }

      // The source is page-sized with a stride of EditObjWidth, and setAnimated lets newPixels
      // push partial updates.
      bufferSource = new MemoryImageSource(EditObjWidth, EditObjHeight, bufferPixels, 0, EditObjWidth);
      bufferSource.setAnimated(true);
      bufferImage = createImage(bufferSource);

      // Only older VMs get a prescaled image; newer ones scale inside drawImage at paint time.
      if (IEVMVersionF){
         scaledBuffer = null;

         if (ZoomW != 1 || ZoomH != 1){
            scaledBuffer = bufferImage.getScaledInstance(windowWidth, windowHeight, Image.SCALE_FAST);
         }
      }

      try {
         // The cached Graphics is used by updatePaint and by the loading loop in updateDisp
         // outside of paint calls.
         appGraphics = getGraphics();

      } catch (Exception e5) {
         // error
      }

      // イニシャルデータ設定


      SetupValueForInit();
      // Setup left an error code: the tree is dropped so paint shows the error and the engine
      // never starts.
      if (ErrCode != 0){
         rootObj = null;
         repaint();
         return;
      }



      WBModeNo &= 0xff;

      WBMode = new DrawBoard(EditObj, WBModeNo);
      // The overlay starts read-only; F3 or wbdisp switches it.
      WBMode.readOnly = true; // 初期起動時は ReadOnly
      {
         String VerStr = "lanlezo " + (VersionNum / 10000) + "." + ((VersionNum / 100) % 100) + "." + (VersionNum % 100);
         VerStr += " (C)Sample Works 1991-2009" + " [" + Base_FolderName + "]";
         System.out.println(VerStr);
      }


      // 音環境対応
      {
         // Sound failures are ignored; baseAudioClip stays null and the page runs silent.
         if (UseSoundObjF) {
            try {
               String SndURLPointer;
               SndURLPointer = "" + Base_FolderName + "00.au";

               baseAudioClip = getAudioClip(getCodeBase(), SndURLPointer);
               baseAudioClip.loop();
            } catch (Exception e234) { baseAudioClip = null; }
         }
      }

      // Asks for the password if one is required, then blocks in runLoop until the simulation
      // ends; g_EndF then makes waiting getId calls give up.
      if (rootObj != null && ErrCode == 0){

         repaint();

         try {

            CheckPassWord();

            SimMainF.runLoop();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         g_EndF = true;
      }

      // 音環境対応
      if (baseAudioClip != null) baseAudioClip.stop();

      // A link requested while running is opened only after the loop has returned and sound has
      // stopped.
      if (Nexturl != null){

         System.out.println("Link to " + Nexturl); // debug

         getAppletContext().showDocument(Nexturl);
      }

   }


   /**
    * Only the first error is kept; it stops the run flag, prints a console message and repaints so
    * the error screen appears, except 1000, which exits before the repaint.
    */
   void SetErrCode(int ErrCodeP) {
      if (ErrCode != 0) return;
      ErrCode = ErrCodeP;
      g_RunF = false;

      if (ErrCode == 1) { // データ読み込みエラー
         System.out.println("データ読み込みエラー File = " + Base_FolderName + "00.dat" );
      } else if (ErrCode == 2) {
         System.out.println("File Version Info (VLAB : " + (pFile.versionMajor / 100)
            + "." + (pFile.versionMajor % 100) + " , DATA : "
            + (pFile.versionMinor / 100) + "." + (pFile.versionMinor % 100) + " )");
         System.out.println("このvlapplet.jarは、読み込みデータのバージョンに対応していません。" );
         System.out.println("データ作成時に作成されたvlapplet.jarをお使い下さい。" );

      } else if (ErrCode == 3) {
         System.out.println("パスワードが一致しません。");
      } else if (ErrCode == 4) { // 保存データ読み込みエラー
         System.out.println("データ読み込みエラー(パラメータデータ) File = " + Base_FolderName + "00.dat" );
      } else if (ErrCode == 5) { // リンク先オープンエラー
         System.out.println("リンク先が開けません。 File = " + ExecStr);
      } else if (ErrCode == 1000) {

         return;
      }
      repaint();
   }

   /**
    * Reads page settings from the "SaveHTMLParam.dat" entry in a fixed order that must match the
    * writer; readInt calls whose results are dropped skip fields this class does not use. Without
    * the entry, the background is white, the overlay disabled and the other defaults stay.
    */
   void SetupValueForInit() {
      int loadid = rootObj.loader.indexOf("SaveHTMLParam.dat");

      if (loadid == -1) {
         BackColor = 0xffffffff;
         WBModeNo = 0;

         return;
      }

      rootObj.loader.readInt(loadid); // バージョン

      rootObj.loader.readInt(loadid);
      CompanyName = rootObj.loader.readUTF(loadid);

      rootObj.loader.readInt(loadid);
      rootObj.loader.readInt(loadid);
      rootObj.loader.readInt(loadid);
      rootObj.loader.readInt(loadid);
      rootObj.loader.readInt(loadid);
      rootObj.loader.readInt(loadid);

      UserName = rootObj.loader.readUTF(loadid);
      SerialNo = rootObj.loader.readUTF(loadid);

      rootObj.loader.readInt(loadid);
      rootObj.loader.readInt(loadid);

      rootObj.loader.readInt(loadid);
      rootObj.loader.readInt(loadid);

      rootObj.loader.readInt(loadid);
      rootObj.loader.readInt(loadid);
      rootObj.loader.readUTF(loadid);
      rootObj.loader.readInt(loadid);
      rootObj.loader.readUTF(loadid);

      rootObj.loader.readInt(loadid);
      rootObj.loader.readInt(loadid);
      rootObj.loader.readInt(loadid);
      rootObj.loader.readInt(loadid);

      int colorVal = rootObj.loader.readInt(loadid);
      // The stored colour gets an opaque alpha byte, so any value is drawn fully opaque.
      BackColor = 0xff000000 | colorVal;

      WBModeNo = rootObj.loader.readInt(loadid);
      {
         // Size code: 0 or 2 give 32 MB, 1 gives 16 MB, 3 gives 64 MB, 4 gives 128 MB, 5 gives 256
         // MB, and any other value removes the limit.
         int tempMaxSize = rootObj.loader.readInt(loadid);

         if (tempMaxSize == 0) {
            MaxObjDataImgSize = 0x2000000; // 32M
         } else if (tempMaxSize == 1) {
            MaxObjDataImgSize = 0x1000000; // 16M
         } else if (tempMaxSize == 2) {
            MaxObjDataImgSize = 0x2000000; // 32M
         } else if (tempMaxSize == 3) {
            MaxObjDataImgSize = 0x4000000; // 64M
         } else if (tempMaxSize == 4) {
            MaxObjDataImgSize = 0x8000000; // 128M
         } else if (tempMaxSize == 5) {
            MaxObjDataImgSize = 0x10000000; // 256M
         } else {
            MaxObjDataImgSize = 0x7fffffffffffffffL; // 無制限
         }
      }

      {
         // Bit 1 turns hints on, and bit 0 turns off PageUp and PageDown handling.
         int flags = rootObj.loader.readInt(loadid);
         ShowHintF = ((flags & 2) != 0);

         UsePageUpDownKeyF = ((flags & 1) == 0);
      }


      UsePassWordF = rootObj.loader.readInt(loadid) != 0;
      PassWordStr = rootObj.loader.readUTF(loadid);


      rootObj.loader.readInt(loadid);

      {

         // The "@P" parameter, tried as given and then as "@p", is written to the variable of the
         // same name.
         String ReqPName = "@P";
         String Pstrvalue;

         Pstrvalue = getParameter(ReqPName);
         if (Pstrvalue == null) {

            Pstrvalue = getParameter(ReqPName.toLowerCase());
         }



         // パラメータでの入力データ設定
         if (Pstrvalue != null) {
             SimBinding bind = new SimBinding(rootObj, ReqPName);
             bind.setString(Pstrvalue);
             bind.detach();

          }
      }


      // パラメータで設定された変数を名前の文字順に処理する
      {
         // Collects the names of parameter-settable variables (varRefs mask 0xf00000 equal to
         // 0x100000) from the name/ref pairs in varNames and insertion-sorts them
         // case-insensitively into strbuf; other slots become "", which sorts first and is skipped
         // later.
         boolean[] arraybuf = null;
         String[] strbuf = null;

         if (rootObj.varNames != null) {

            int i,j,idx;
            String Pstrvalue;
            String ReqPName = "";

            String FullName = "";

            if (rootObj.varNames.length > 0){
               arraybuf = new boolean[rootObj.varNames.length / 2];
               strbuf = new String[rootObj.varNames.length / 2];

            }

            for (i = 0; i < rootObj.varNames.length; i += 2) {
               strbuf[i / 2] = "";

               // ソート確認
               ReqPName = rootObj.varNames[i];

               if ((rootObj.varRefs[i] & 0xf00000) != 0x100000) {
                  ReqPName = "";
               }

               FullName = ReqPName.toLowerCase();
               idx = i / 2;
               // Inserts before the first name that is greater or equal, e.g. "Speed", "alpha",
               // "Beta" end up as "alpha", "Beta", "Speed".
               for (j = 0; j < i / 2; j++){
                  if (FullName.compareTo(strbuf[j].toLowerCase()) <= 0){
                     idx = j;
                     break;
                  }
               }
               // ポイントシフト
               for (j = i / 2; j > idx; j--){
                  strbuf[j] = strbuf[j - 1];
               }
               strbuf[idx] = ReqPName;

            }

            // First pass sets scalar variables at once; array variables are only flagged, so they
            // are written in a second pass once every scalar already holds its value. Names are
            // tried as given, in lower case, then in upper case.
            for (i = 0; i < rootObj.varNames.length; i += 2) {
               arraybuf[i / 2] = false;
               ReqPName = strbuf[i / 2];

               if (ReqPName.length() != 0){
                  Pstrvalue = getParameter(ReqPName);
                  if (Pstrvalue == null) {
                     Pstrvalue = getParameter(ReqPName.toLowerCase());
                     if (Pstrvalue == null) {
                        Pstrvalue = getParameter(ReqPName.toUpperCase());
                     }
                  }


                  // パラメータでの入力データ設定
                  if (Pstrvalue != null) {
                      SimBinding bind = new SimBinding(rootObj, ReqPName);

                      if (bind.data.dimCount == 0){ // Simple
                         bind.setString(Pstrvalue);
                      } else {
                         arraybuf[i / 2] = true;
                      }

                      bind.detach();

                   }
                }
            }

            // カウント変数に設定可能
            for (i = 0; i < rootObj.varNames.length; i += 2) {
               if (arraybuf[i / 2]) {
                  ReqPName = strbuf[i / 2];
                  if (ReqPName.length() != 0){
                     Pstrvalue = getParameter(ReqPName);
                     if (Pstrvalue == null) {
                        Pstrvalue = getParameter(ReqPName.toLowerCase());
                        if (Pstrvalue == null) {
                           Pstrvalue = getParameter(ReqPName.toUpperCase());
                        }
                     }

                     if (Pstrvalue != null) {
                        SimBinding bind = new SimBinding(rootObj, ReqPName);
                        int itemcount = 0;
                        int startptr = 0;
                        int j2;

                        if (bind.data.countSettable) {
                           itemcount = 0;
                           int last_comma_idx = 0;
                           // "1,2,3" has two commas and text after the last, giving 3 items;
                           // "1,2," gives 2; "1,,3" writes an empty string at index 1.
                           for (j2 = 0; j2 < Pstrvalue.length(); j2++) {
                              if (Pstrvalue.charAt(j2) == ',') {
                                 itemcount++;
                                 last_comma_idx = j2 + 1;
                              }
                           }

                           if (last_comma_idx < Pstrvalue.length()){
                              itemcount++;
                           }
                           bind.data.setCount(itemcount);
                        }
                        idx = 0;
                        startptr = 0;
                        for (j2 = 0; j2 < Pstrvalue.length(); j2++) {
                           if (Pstrvalue.charAt(j2) == ',') {
                              bind.setStringAt(idx, Pstrvalue.substring(startptr, j2));
                              idx++;
                              startptr = j2 + 1;
                           }
                        }
                        if (startptr < Pstrvalue.length()) {
                           bind.setStringAt(idx, Pstrvalue.substring(startptr, Pstrvalue.length()));
                           idx++;
                        }

                        // 終端マーク
                        bind.setStringAt( -1, "");
                        bind.detach();
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Climbs from the applet to the top-level container and returns it as a Frame, or null when the
    * applet has no parent; used as owner for dialogs.
    */
   Frame getFrame() {
      Frame frm = null;
      Container parent, parent2;

      parent = getParent();
      if (parent == null) {
         frm = null;
      } else {
         for (;;) {
            parent2 = parent.getParent();
            if (parent2 == null) {
               frm = (Frame)parent;
               break;
            } else {
               parent = parent2;
            }
         }
      }
      return frm;
   }

   /**
    * One full redraw pass: builds the current display list, collects dirty rectangles, paints
    * merged regions and resets dirty flags; a call made while one is in progress is deferred
    * through DelayedUpDateDispF and turned into UpDateDispReqF at the end.
    */
   void updateDisp() {
      int i;

      if (DrawBusy != 0) {
         DelayedUpDateDispF = true;
         return;
      }
      DrawBusy++;
      DelayedUpDateDispF = false;

      startUpDateDispData();

      upDateDispDataAndChild(EditObj, 0, 0);

      // The drag frame from the previous paint is added, grown by 1 px on every side, only when
      // some dirty rectangle, also grown by 1 px, intersects it.
      if (DispDrawDragRect != null) {
         Rectangle rect = new Rectangle();
         for (i = 0; i < UpDateRectListCount; i += 4) {
            if (UpDateRectList[i + 2] != 0) {
               rect.x = UpDateRectList[i] - 1;
               rect.y = UpDateRectList[i + 1] - 1;
               rect.width = UpDateRectList[i + 2] + 2;
               rect.height = UpDateRectList[i + 3] + 2;
               if (rect.intersects(DispDrawDragRect)) {
                  UpDateRectList[UpDateRectListCount++] = DispDrawDragRect.x - 1;
                  UpDateRectList[UpDateRectListCount++] = DispDrawDragRect.y - 1;
                  UpDateRectList[UpDateRectListCount++] = DispDrawDragRect.width + 2;
                  UpDateRectList[UpDateRectListCount++] = DispDrawDragRect.height + 2;
                  break;
               }
            }
         }
         DispDrawDragRect = null;
      }

      for (i = 0; i < RunTimeWinList.size; i++) {
         PageDialog RTF = (PageDialog)RunTimeWinList.items[i];
         RTF.paintFrame();
      }

      // While loading, each display entry's image is loaded in turn with the progress bar
      // advanced, e.g. 4 entries give 500, 625, 750 and 875, shown as 50% to 87%.
      if (LoadProgress < 1000) {
         // 読み込み中の画像を順に読み込む
         for (i = 0; i < DispDataList.size; i++) {
            LoadProgress = i * 500 / DispDataList.size + 500;
            paint(appGraphics);
            preLoad();
            ShowSysMsg("読込み中 " + (LoadProgress / 10) + "%");

            SimObject dispObj = ((DispData)DispDataList.items[i]).dispObj;
            if (dispObj != null) {
               switch (dispObj.kind) {
                  case 7:
                     dispObj.behavior.loadFrame(0, 1, null);
                     break;
                  case 8:
                     dispObj.behavior.loadFrame(dispObj.frameIndex, -1, null);
                     // A multi-frame object also loads its next frame when both the low byte and
                     // the 0xff0000 bits of transition are set.
                     if ((dispObj.transition & 0xff) != 0 && (dispObj.transition & 0xff0000) != 0) {
                        dispObj.behavior.loadFrame((dispObj.frameIndex + 1) % dispObj.frameNames.length, -1, null);
                     }
                     break;
                  case 13:
                     dispObj.behavior.loadFrame(0, 1, null);
                     break;
                  case 14:
                     dispObj.behavior.loadFrame(0, 1, null);
                     break;
                  default:
                     break;
               }
            }
         }
         ShowSysMsg("");
      }

      endUpDateDispData();

      // Dirty flags are cleared only after painting, so objects marked again during this pass stay
      // dirty for the next one.
      resetUpDateDispReq();

      DrawBusy--;
      if (DelayedUpDateDispF) {
         UpDateDispReqF = true;
      }
   }

   /**
    * Cmd 0 shows or creates the runtime window for an object, -1 hides it and -2 closes and
    * forgets it; objects outside EditObj are always treated as -1.
    */
   void ShowRunTimeWin(SimObject SI2P, int Cmd){
      PageDialog RTF;
      int i;

      if (! EditObj.containsObj(SI2P)) Cmd = -1;

      for (i = 0; i < RunTimeWinList.size; i++){
         RTF = (PageDialog)RunTimeWinList.items[i];
         if (RTF.page == SI2P){
            if (Cmd == -1){
               RTF.setVisible(false);
               return;
            } else if (Cmd == -2){
               // クローズ
               RTF.setVisible(false);
               RunTimeWinList.remove(RTF);
               return;
            }
            // Refreshing bounds and calling setVisible again brings an existing window to the
            // front.
            if (RTF.isVisible()){
                 try {
                   runThread.sleep(1);
                 }
                 catch (Exception e) {}
            }

            if (RTF.isVisible()){
               RTF.refreshBounds();
               RTF.setVisible(true); // 最前面に

            } else {
               RTF.refreshBounds();

               RTF.setVisible(true); // 最前面に
            }
            return;

         }
      }
      // Hide and close requests for an object without a window do nothing.
      if (Cmd != 0) return;

      RTF = new PageDialog(getFrame(), SI2P, -1, -1);
      RunTimeWinList.add(RTF);

      UpDateDispReqF = true;

      RTF.toFront();

      try {
         runThread.sleep(1);
      }
      catch (Exception e) {}

      // The new window is hidden and shown again with 1 ms pauses between steps.
      RTF.setVisible(false);


      try {
         runThread.sleep(1);
      }
      catch (Exception e) {}

      RTF.setVisible(true);

   }

   /**
    * Marks every display entry as not yet seen; endUpDateDispData removes those still unmarked
    * after the traversal.
    */
   void startUpDateDispData() {
      DispDataNo = 0;
      UpDateRectListCount = 0;
      for (int i = 0; i < DispDataList.size; i++) {
         ((DispData)DispDataList.items[i]).displayed = false;
      }
   }

   /**
    * Visits SIP and then the children in its current frame's element list, in pre-order, so
    * DispDataList order is drawing order; returns the list position after the last entry written,
    * and a dirty ancestor (bit 0) forces every descendant to report new bounds.
    */
   int upDateDispDataAndChild(SimObject SIP, int UpdateF, int StartPos) {
      int flags = UpdateF | SIP.dirtyFlags & 1;
      // Bit 1 is cleared here so resetUpDateDispReq can tell which objects were marked again while
      // this pass ran.
      SIP.dirtyFlags &= 0xfd;

      // Kind 2 and 3 objects placed directly in a kind 4 parent are skipped with their subtrees,
      // unless they are the page itself or hold focus.
      if (SIP.kind != 2 && SIP.kind != 3 || SIP.parent == null || SIP.parent.kind != 4
          || SIP == EditObj || SIP == SimMainF.focusObj) {
         int NextPos = upDateDispData(SIP, flags, StartPos);
         ElementList list = SIP.frames[SIP.frameIndex];
         if (list != null) {
            for (int i = 0; i < list.count; i++) {
               Placement entry = list.slots[i];
               // While running, pinned and linked children are skipped unless directly on the page
               // or focused; fully transparent children are skipped unless focused.
               if ((!g_RunF || !entry.child.pinned || !entry.child.linked || entry.child.parent == EditObj
                    || entry.child == SimMainF.focusObj)
                   && (entry.child.opacity != 0 || entry.child == SimMainF.focusObj)) {
                  NextPos = upDateDispDataAndChild(entry.child, flags, NextPos);
               }
            }
         }
         return NextPos;
      }
      return StartPos;
   }

   /**
    * Finds or creates the display entry for SIP at or after StartPos and returns the position
    * after it, so the next object is searched from there; entries passed over keep their displayed
    * flag false unless found later.
    */
   int upDateDispData(SimObject SIP, int UpdateF, int StartPos) {
      DispData pos;
      int idx = -1;

      DispDataNo++;
      for (int i = StartPos; i < DispDataList.size; i++) {
         if (((DispData)DispDataList.items[i]).dispObj == SIP) {
            idx = i;
            break;
         }
      }
      if (idx != -1) {
         pos = (DispData)DispDataList.items[idx];
         pos.size = DispDataNo;
         pos.displayed = true;
         // A dirty object contributes its old bounds grown by 1 px and its freshly computed
         // bounds, so both where it was and where it is get repainted.
         if ((UpdateF & 1) != 0) {
            // 更新前と更新後の領域を登録
            UpDateRectList[UpDateRectListCount++] = pos.bounds[0] - 1;
            UpDateRectList[UpDateRectListCount++] = pos.bounds[1] - 1;
            UpDateRectList[UpDateRectListCount++] = pos.bounds[2] + 2;
            UpDateRectList[UpDateRectListCount++] = pos.bounds[3] + 2;
            SIP.calcBounds(EditObj, pos.bounds, pos.matrix);
            UpDateRectList[UpDateRectListCount++] = pos.bounds[0];
            UpDateRectList[UpDateRectListCount++] = pos.bounds[1];
            UpDateRectList[UpDateRectListCount++] = pos.bounds[2];
            UpDateRectList[UpDateRectListCount++] = pos.bounds[3];
         }
      } else {
         idx = StartPos;
         pos = new DispData();
         pos.size = DispDataNo;
         pos.displayed = true;
         pos.dispObj = SIP;
         SIP.calcBounds(EditObj, pos.bounds, pos.matrix);
         UpDateRectList[UpDateRectListCount++] = pos.bounds[0];
         UpDateRectList[UpDateRectListCount++] = pos.bounds[1];
         UpDateRectList[UpDateRectListCount++] = pos.bounds[2];
         UpDateRectList[UpDateRectListCount++] = pos.bounds[3];
         // A newly visible object is inserted at StartPos, and its whole area is dirty.
         DispDataList.insert(idx, pos);
      }
      return idx + 1;
   }

   /**
    * Removes entries not seen this pass, adds their old areas and the overlay's dirty area to the
    * dirty list, then merges overlapping rectangles and repaints each merged region once.
    */
   void endUpDateDispData() {
      int i, i2;
      DispData pos;

      // 表示されなくなったオブジェクトを削除
      for (i = DispDataList.size - 1; i >= 0; i--) {
         if (!((DispData)DispDataList.items[i]).displayed) {
            pos = (DispData)DispDataList.items[i];
            UpDateRectList[UpDateRectListCount++] = pos.bounds[0];
            UpDateRectList[UpDateRectListCount++] = pos.bounds[1];
            UpDateRectList[UpDateRectListCount++] = pos.bounds[2];
            UpDateRectList[UpDateRectListCount++] = pos.bounds[3];
            DispDataList.removeAt(i);
            // A kind 5 control's renderer is detached from its host only when no other display
            // entry still refers to the same object.
            if (pos.dispObj != null && pos.dispObj.kind == 5) {
               for (i2 = 0; i2 < DispDataList.size
                    && ((DispData)DispDataList.items[i2]).dispObj != pos.dispObj; i2++) {}
               if (i2 == DispDataList.size) {
                  ((FormControl)pos.dispObj.behavior.renderer).setHost(null);
               }
            }
         }
      }

      if (WBMode != null && WBMode.dirty) {
         UpDateRectList[UpDateRectListCount++] = WBMode.dirtyRect.x;
         UpDateRectList[UpDateRectListCount++] = WBMode.dirtyRect.y;
         UpDateRectList[UpDateRectListCount++] = WBMode.dirtyRect.width;
         UpDateRectList[UpDateRectListCount++] = WBMode.dirtyRect.height;
         WBMode.dirty = false;
      }

      // 重なる領域をまとめて描画
      Rectangle rect = new Rectangle();
      Rectangle rect2 = new Rectangle();
      // Each live rectangle absorbs the later rectangles it intersects, growing as it goes, and
      // zeroes their width so they are skipped; e.g. (0,0,10,10) and (5,5,10,10) become one paint
      // of (0,0,15,15).
      for (i = 0; i < UpDateRectListCount; i += 4) {
         if (UpDateRectList[i + 2] != 0) {
            rect.x = UpDateRectList[i];
            rect.y = UpDateRectList[i + 1];
            rect.width = UpDateRectList[i + 2];
            rect.height = UpDateRectList[i + 3];
            for (i2 = i + 4; i2 < UpDateRectListCount; i2 += 4) {
               if (UpDateRectList[i2 + 2] != 0) {
                  rect2.x = UpDateRectList[i2];
                  rect2.y = UpDateRectList[i2 + 1];
                  rect2.width = UpDateRectList[i2 + 2];
                  rect2.height = UpDateRectList[i2 + 3];
                  if (rect.intersects(rect2)) {
                     rect = rect.union(rect2);
                     UpDateRectList[i2 + 2] = 0;
                  }
               }
            }
            if (ErrCode == 0) {
               updatePaint(rect.x, rect.y, rect.width, rect.height);
            }
         }
      }
      UpDateRectListCount = 0;
   }

   /**
    * Clears dirty bit 0 on displayed objects, except on those that got bit 1 after the traversal
    * cleared it; those stay dirty for the next pass.
    */
   void resetUpDateDispReq() {
      for (int i = 0; i < DispDataList.size; i++) {
         DispData pos = (DispData)DispDataList.items[i];
         if (pos.dispObj != null && (pos.dispObj.dirtyFlags & 2) == 0) {
            pos.dispObj.dirtyFlags &= 0xfe;
         }
      }
   }

   /**
    * Renders one page region into the pixel buffer and puts it on screen; page coordinates run
    * from -W/2 to W - W/2, so for a 640 px page a region at x 300 with width 50 is cut to width
    * 20.
    */
   void updatePaint(int x, int y, int w, int h) {
      if (ErrCode == 1000) return;

      if (x < -EditObjWidth / 2) x = -EditObjWidth / 2;
      if (y < -EditObjHeight / 2) y = -EditObjHeight / 2;
      if (w + x > EditObjWidth - EditObjWidth / 2) w = EditObjWidth - EditObjWidth / 2 - x;
      if (h + y > EditObjHeight - EditObjHeight / 2) h = EditObjHeight - EditObjHeight / 2 - y;

      if (w <= 0 || h <= 0) return;

      PixelCanvas canvas = new PixelCanvas(x, y, w, h);
      // Every entry in the display list is drawn back to front onto a background-filled canvas
      // covering only this region.
      canvas.fill(BackColor);
      for (int i = 0; i < DispDataList.size; i++) {
         DispData pos = (DispData)DispDataList.items[i];
         if (pos.dispObj != null) {
            Rectangle rect = new Rectangle(pos.bounds[0], pos.bounds[1], pos.bounds[2], pos.bounds[3]);
            pos.dispObj.draw(canvas, rect, pos.matrix, null, EditObj);
         }
      }

      // While an overlay exists, the selection frame is only measured, not drawn; its area is
      // merged into DispDrawDragRect so the next updateDisp repaints it.
      if (SimMainF.focusObj != null && SimMainF.focusObj != EditObj) {
         Rectangle rect;
         if (WBMode == null) {
            rect = SimMainF.focusObj.drawSelectionFrame(canvas, canvas.bounds, EditObj);
         } else {
            rect = SimMainF.focusObj.drawSelectionFrame(null, canvas.bounds, EditObj);
         }
         if (rect != null) {
            if (DispDrawDragRect == null) {
               DispDrawDragRect = rect;
            } else {
               DispDrawDragRect = DispDrawDragRect.union(rect);
            }
         }
      }

      LoadProgress = 1000;

      // The overlay can take over the region, in which case nothing is copied or shown.
      if (WBMode != null && WBMode.paintOverlay(canvas)) return;

      canvas.copyTo(bufferPixels, EditObjWidth, EditObjHeight);

      // Converts from page-centred to buffer coordinates, e.g. x -320 on a 640 px page becomes
      // column 0.
      int px = x + EditObjWidth / 2;
      int py = y + EditObjHeight / 2;
      if (scaledBuffer == null) {
         bufferSource.newPixels(px, py, w, h);
      } else {
         // With a prescaled buffer the update starts at column 0, so the width becomes w + px.
         bufferSource.newPixels(0, py, w + px, h);
      }

      try {
         if (ZoomedF) {
            // The clip is scaled by the zoom and widened by 2 px to cover rounding, e.g. zoom 2
            // with px 100 and w 50 gives a clip at 200 that is 102 wide.
            int zx = px * windowWidth / EditObjWidth;
            int zy = py * windowHeight / EditObjHeight;
            int zw = w * windowWidth / EditObjWidth + 2;
            int zh = h * windowHeight / EditObjHeight + 2;
            appGraphics.setClip(zx, zy, zw, zh);
            if (scaledBuffer == null) {
               appGraphics.drawImage(bufferImage, 0, 0, windowWidth, windowHeight, null);
            } else {
               appGraphics.drawImage(scaledBuffer, 0, 0, null);
            }
         } else {
            appGraphics.setClip(px, py, w, h);
            appGraphics.drawImage(bufferImage, 0, 0, null);
         }
      } catch (Exception e) {}
   }

   /**
    * Draws the error screen, the loading bar or nothing; while running it asks for a full redraw
    * through the update pass instead of drawing here, and afterwards handles a pending link
    * request.
    */
   public void paint(Graphics g) {
      int lineH = 12;

      // Stopped or destroyed applets and null graphics are never drawn; this also skips the link
      // request below.
      if (ErrCode == 1000 || g == null) return;

      try {
         if (ErrCode != 0) {
            int width = getSize().width;
            int height = getSize().height;
            g.clearRect(0, 0, width, height);
            if (ErrCode == 3 && UsePassWordF) {
               g.drawString("パスワード入力待ち", width / 10, height / 2 - lineH);
            } else {
               g.drawString("エラー #00" + ErrCode, width / 10, height / 2 - 2 * lineH);
               if (ErrCode == 1) {
                  g.drawString("データ読み込みエラー", width / 10, height / 2 - lineH);
                  g.drawString("File = " + Base_FolderName + "00.dat", width / 10, height / 2);
               }
               if (ErrCode == 2) {
                  g.drawString("バージョンが一致しません。", width / 10, height / 2 - lineH);
                  g.drawString("保存時のvlapplet.jarを使用下さい。", width / 10, height / 2);
                  System.out.println("このvlapplet.jarは、読み込みデータのバージョンに対応していません。" );
                  System.out.println("データ作成時に作成されたvlapplet.jarをお使い下さい。" );
               }
               if (ErrCode == 4) {
                  g.drawString("保存データ読み込みエラー ", width / 10, height / 2 - lineH);
                  g.drawString("File = " + Base_FolderName + "00.dat", width / 10, height / 2);
               }
               if (ErrCode == 5) {
                  g.drawString("リンク先が開けません ", width / 10, height / 2 - lineH);
                  g.drawString("File = " + ExecStr, width / 10, height / 2);
               }
               if (ErrCode == 3) {
                  g.drawString("パスワードが一致しません", width / 10, height / 2 - lineH);
               }
            }
         } else if (bufferImage != null && LoadProgress >= 1000) {
            if (!g_RunF) {
               g.clearRect(0, 0, getSize().width, getSize().height);
            } else {
               UpDateDispReqF = true;
               // Marks the whole tree dirty so the next updateDisp repaints every region.
               rootObj.markDirty(115);
               rootObj.markDirtyAll();
            }
         } else {
            // 読み込み進捗表示
            int width = getSize().width;
            int height = getSize().height;
            g.draw3DRect(width / 10, height / 2 - 12, 8 * width / 10, 15, true);
            g.fill3DRect(width / 10, height / 2 - 12, LoadProgress * 8 * width / 10000, 15, true);
            g.drawString("読込み中", width / 10, height / 2 - 20);
         }
      } catch (Exception e) {
         // A failure while drawing during normal running turns into a redraw request.
         if (ErrCode == 0) {
            UpDateDispReqF = true;
         }
      }

      if (ExecReqF) {
         try {
            Nexturl = new URL(ExecStr);
            SimMainF.stop();
         } catch (Exception e) {
            SetErrCode(5);
         }
         ExecReqF = false;
      }
   }

   /**
    * Calls paint directly instead of AWT's default update, which clears the background first.
    */
   public void update(Graphics g) {
      paint(g);
   }

   //Get Applet information
   public String getAppletInfo() {
      return "アプレット情報";
   }
   //Get parameter info
   public String[][] getParameterInfo() {
      // Only FolderName is described, though run also reads LoadData and SetupValueForInit reads
      // variable-named parameters.
      return new String[][]{{"FolderName", "String", "Applet Data Folder"}};
   }

   /**
    * Dispatches queued events from EventSPos up to the EventEPos read on entry; events added
    * meanwhile wait for the next call. Types below 21 go to the applet handlers or the owning
    * PageDialog, types 21 and above to the slot's FormControl.
    */
   void EventExec() {
      int Cnt, EPos;
      PageDialog RTFML;

      Cnt = EventSPos;
      EPos = EventEPos;
      while (EPos != Cnt) {
         RTFML = EventRunTimeF[Cnt];
         if (EventType[Cnt] < 21) {
            if (RTFML == null) {
               switch (EventType[Cnt]) {
                  case 1:
                     this_mousePressed(Cnt);
                     break;
                  case 2:
                     this_mouseReleased(Cnt);
                     break;
                  case 3:
                     this_mouseMoved(Cnt);
                     break;
                  case 4:
                     this_mouseMoved(Cnt);
                     break;
                  // Enter and leave update the inside flag before the move handler runs, so hit
                  // testing sees the new state; leave also clears highlights when the pointer is
                  // nowhere inside.
                  case 5: // this_MouseEntered:
                     MouseEnterdF = true;
                     this_mouseMoved(Cnt);
                     break;
                  case 6: // this_MouseLeaved:
                     MouseEnterdF = false;

                     this_mouseMoved(Cnt);

                     UpDateMouseOver();

                     break;
                  case 7:
                     this_componentResized(Cnt);
                     break;

                  case 8:
                     this_keyPressed(Cnt);
                     break;
                  case 9:
                     this_keyReleased(Cnt);
                     break;
                  case 10:
                     this_keyTyped(Cnt);
                     break;

               }
            } else {
               switch (EventType[Cnt]) {
                  case 1:

                     RTFML.onMousePress(Cnt);

                     break;
                  case 2:

                     RTFML.onMouseRelease(Cnt);

                     break;
                  case 3:

                     RTFML.onMouseMove(Cnt);

                     break;
                  case 4:

                     RTFML.onMouseMove(Cnt);

                     break;

                  case 5: // WB_MouseEnterd:

                     RTFML.inside = true;
                     RTFML.onMouseMove(Cnt);

                     break;
                  case 6: // WB_MouseLeaved:

                     RTFML.inside = false;
                     RTFML.onMouseMove(Cnt);

                     UpDateMouseOver();

                     break;
                  case 7:

                     RTFML.onResize(Cnt);

                     break;
                  case 8:

                     RTFML.onKeyPress(Cnt);

                     break;
                  case 9:

                     RTFML.onKeyRelease(Cnt);

                     break;
                  case 10:

                     RTFML.onKeyTyped(Cnt);

                     break;
                  case 11:

                     RTFML.onClose(Cnt);

                     break;
                  case 12:

                     RTFML.onFocusLost(Cnt);

                     break;

               }

            }
         } else {
            FormControl TData = EventTblTControlObjData[Cnt];
            switch(EventType[Cnt]) {
            case 21:
               TData.mouseOver = true;
               TData.refresh();
               break;
            case 22:
               TData.mouseOver = false;
               break;

            // A panel key press first runs the applet key handler, which skips the engine key-down
            // for this type, and then the panel's own handler.
            case 29: // this_PanelkeyPressed
               this_keyPressed(Cnt);

               TData.onPanelKeyDown(Cnt);
               break;

            case 30:
               TData.onPanelScrolled(Cnt);
               break;
            case 31:
               TData.onPanelPress(Cnt);
               break;
            case 32:
               TData.onPanelTextChanged(Cnt);
               break;
            case 33:
               TData.onPanelFocusGained(Cnt);
               break;
            case 34:
               TData.onPanelFocusLost(Cnt);
               break;
            case 35:
               TData.onPanelItemChanged(Cnt);
               break;
            case 36:
               TData.onPanelEnter(Cnt);
               break;
            case 37:
               TData.onPanelMouseRelease(Cnt);
               break;

            }
         }

         // The read position wraps at the ring size and is saved only after the loop ends.
         if (++Cnt >= EventCountMax) Cnt = 0;
      }
      EventSPos = Cnt;
   }

   /**
    * Repeats hit testing at the last known pointer position for the applet and for every runtime
    * window the pointer is inside, without a new event.
    */
   void CheckMouseMove() {
      int n;

      if (MouseEnterdF) {
         this_mouseMoved(-1);
      }

      for (n = 0; n < RunTimeWinList.size; n++) {
         PageDialog RunTimeForm = (PageDialog)RunTimeWinList.items[n];

         if (RunTimeForm.inside) {
            RunTimeForm.onMouseMove(-1);
         }
      }

   }
   /**
    * Handles pointer movement from event slot Cnt, or from the last stored position when Cnt is
    * -1: updates drag flags, hit testing, the hint, the overlay, and either the engine's drag or
    * cursor.
    */
   void this_mouseMoved(int Cnt) {
      double x, y, cx, cy;
      int mouseX,mouseY,relX,relY;

      if (g_MaskEventF) return;

      if (DragFromWindowObj != null) return;

      if (Cnt != -1) {
         mouseX = EventTblX[Cnt];
         mouseY = EventTblY[Cnt];
         LastMouseMoveX = mouseX;
         LastMouseMoveY = mouseY;
      } else {
         mouseX = LastMouseMoveX;
         mouseY = LastMouseMoveY;
      }

      if (((mouseX - MouseDownX) * (mouseX - MouseDownX) + (mouseY - MouseDownY) * (mouseY - MouseDownY)) > (5 * 5)) MouseDragedF = true;
      if (((mouseX - MouseUpX) * (mouseX - MouseUpX) + (mouseY - MouseUpY) * (mouseY - MouseUpY)) >= (5 * 5)) MouseMovedAfterUpF = true;

      // cx is in page pixels and x is page-centred, while relX is window pixels from the zoomed
      // page centre, e.g. zoom 2 on a 640 px page with the mouse at 700 gives cx 350, x 30 and
      // relX 60.
      cx = (double)mouseX / ZoomW;
      cy = (double)mouseY / ZoomH;
      x = cx - EditObj.width / 2;
      y = cy - EditObj.height / 2;
      relX = mouseX - (int)(ZoomW * EditObj.width / 2);
      relY = mouseY - (int)(ZoomH * EditObj.height / 2);

      // Hit testing runs only with no button down, so the object under the press stays the target
      // for the whole drag.
      if (MouseDownBits == 0) {
         ObjAtMouse = GetItemAtPosForSim(x, y);
      }

      if (!MouseEnterdF) {
         ObjAtMouse = null;
      }

      if (ShowHintF) {
         String str = "";

         SimObject O = ObjAtMouse;
         if (O == null) O = SimMainF.pointedObj;
         if (O != null) {
            if (O.parent != null) {
               str = "【" + O.getParentPath() + "】 ";
            } else {
               str = "【" + O.getPath() + "】 ";

            }
            // Kind 9 objects get a fixed message saying connection parts do not work in the
            // applet, instead of their class name.
            if (O.kind == 9) {
               str += "接続部品はJavaApplet環境では動作しません。";
            } else{
               if (ValueUtil.isNonBlank(O.className)) {
                  str += O.className;
               }
            }
         }

         if (Hint != str) ShowHint(str);
      }

      if (WBModeNo != 0 && WBMode.onPointerDrag((int)x, (int)y, MouseDownBits, null)){
         SimMainF.setPointer(relX, relY, ObjAtMouse, EditObj, this, ZoomW, ZoomH);
         return;
      }


      if (MouseDownBits != 0) {
         SimMainF.onMouseMove(relX, relY);

        // Dragging the body or nothing, with the pointer outside the window, turns the drag into a
        // drag-out of the active object or, failing that, the page, and cancels the engine's drag.
        if ((SimMainF.activeObj == null || SimMainF.pressPosType == 1) &&
            (SimMainF.draggedObj == null || SimMainF.activeObj != null) &&
            (LastMouseMoveX < 0 || LastMouseMoveX > windowWidth ||
             LastMouseMoveY < 0 || LastMouseMoveY > windowHeight)){
            DragFromWindowObj = SimMainF.activeObj;
            if (DragFromWindowObj == null) DragFromWindowObj = EditObj;
            SimMainF.resetDrag();
         }

      } else {
         RectPosTypeAtMouse = RectPosType; // 1:Body 2～: 離れ点の位置
         SimMainF.updateCursor(relX, relY, ObjAtMouse, EditObj, this, RectPosTypeAtMouse, ZoomW, ZoomH);
      }

   }



   /**
    * Clears object highlights only when the pointer is neither in the applet nor in any runtime
    * window.
    */
   void UpDateMouseOver() {
      boolean mouseoverF;

      mouseoverF = MouseEnterdF;
      for (int i = 0; i < RunTimeWinList.size; i++) {
         mouseoverF |= ((PageDialog)(RunTimeWinList.items[i])).inside;
      }
      if (! mouseoverF) SimMainF.clearObjHighlight(EditObj);
   }

   void this_mouseDragged(MouseEvent e) {

   }

   /**
    * Starts a press from event slot Cnt: records the position for drag detection, takes keyboard
    * focus, lets the overlay claim it first, then hit-tests and passes the press to the engine.
    */
   void this_mousePressed(int Cnt) {

      int x, y, relX, relY;
      double cx, cy, pageX, pageY;
      long when;
      int CountV;

      if (g_MaskEventF) return;

      if (DragFromWindowObj != null){
         DragFromWindowObj = null;
      }

      x = EventTblX[Cnt];
      y = EventTblY[Cnt];
      when = EventTblWhen[Cnt];
      CountV = EventTblCount[Cnt];


      // A second press before the release is ignored.
      if (MouseDownBits != 0) return;

      MouseDownBits |= 0x0001;
      MouseDragedF = false;
      MouseDownX = x;
      MouseDownY = y;

      cx = (double)x / ZoomW;
      cy = (double)y / ZoomH;

      pageX = cx - EditObj.width /2;
      pageY = cy - EditObj.height /2;
      relX = x - (int)(ZoomW * EditObj.width / 2);
      relY = y - (int)(ZoomH * EditObj.height / 2);

      requestFocus();

      if (WBModeNo != 0 && WBMode.onPointerPress((int)pageX, (int)pageY, MouseDownBits, null)){
         return;
      }
      ObjAtMouse = GetItemAtPosForSim(pageX, pageY);
      RectPosTypeAtMouse = RectPosType; // 1:Body 2～: 離れ点の位置

      SimMainF.updateCursor(relX, relY, ObjAtMouse, EditObj, this, RectPosTypeAtMouse, ZoomW, ZoomH);
      SimMainF.onMousePress(relX, relY, ObjAtMouse, EditObj, RectPosTypeAtMouse, when, CountV, ZoomW, ZoomH);

   }

   /**
    * Finishes a press: a pending drag-out opens that object's runtime window, and a release
    * without a matching press is ignored; otherwise the engine receives the press target, the
    * object under the release and the next selectable object.
    */
   void this_mouseReleased(int Cnt) {

      int x, y, relX, relY;
      double cx, cy, pageX, pageY;
      long when;
      int RectMoveMode = 0;

      if (g_MaskEventF) return;

      if (DragFromWindowObj != null) {

         ShowRunTimeWin(DragFromWindowObj, 0); // 表示扱い

         DragFromWindowObj = null;
      }


      {
         x = EventTblX[Cnt];
         y = EventTblY[Cnt];
         when = EventTblWhen[Cnt];

         if ((MouseDownBits & 0x0001) == 0) return;
         MouseUpX = x;
         MouseUpY = y;

         MouseDownBits &= ~0x0001;

         cx = (double)x / ZoomW;
         cy = (double)y / ZoomH;

         pageX = cx - EditObjWidth / 2;
         pageY = cy - EditObjHeight / 2;
         relX = x - (int)(ZoomW * EditObjWidth / 2);
         relY = y - (int)(ZoomH * EditObjHeight / 2);

         if (WBMode != null && WBMode.onPointerRelease((int)pageX, (int)pageY, MouseDownBits)){
            return;
         }

         SimObject ODP = GetItemAtPosForSim(pageX, pageY); // Release 時の Obj


         SimObject SelectDataPos = GetNextSelectObj(pageX, pageY, true);
         SimMainF.onMouseRelease(relX, relY, EditObj, ObjAtMouse, ODP, SelectDataPos, MouseDragedF, when);

         // Cleared so the next selection at the same spot cycles through stacked objects, then a
         // move is replayed to refresh the cursor and hover state.
         MouseMovedAfterUpF = false;

         this_mouseMoved(Cnt);

      }
   }

   /**
    * Picks the object to select at a page point, searching front to back; the current focus is
    * used only while the point lies within 24 px of it and the pointer has not moved since the
    * last release, and then the search resumes beneath it so repeated clicks cycle through stacked
    * objects.
    */
   SimObject GetNextSelectObj(double DPosX, double DPosY, boolean UpDateFlagP) {
      int Cnt;
      double cx, cy;
      DispData pos;
      SimObject O;
      SimObject tempO, hitO, LastRegObj, returnobj, SelObj;
      boolean ForcedGetSimple;
      PixelCanvas img = null;

      returnobj = null;
      LastRegObj = null;
      SelObj = SimMainF.focusObj;

      // With nothing focused, the object under the mouse is returned directly; when UpDateFlagP is
      // true, only if its editMode low nibble exceeds 1.
      ForcedGetSimple = (SelObj == null && ObjAtMouse != null);

      if (ForcedGetSimple) {
         if (! UpDateFlagP) {
            return ObjAtMouse;

         } else {
            if ((ObjAtMouse.editMode & 15) > 1) {
               return ObjAtMouse;
            }
         }
      }

      if (SelObj != null) {
         double[] matrix = new double[12];

         SelObj.getBounds(EditObj, matrix);

         cx = (matrix[0] * DPosX + matrix[1] * DPosY + matrix[2]);
         cy = (matrix[3] * DPosX + matrix[4] * DPosY + matrix[5]);

         if (! SelObj.containsPoint(EditObj, cx, cy, 24, matrix)) {
            SelObj = null;
         }
      }

      if (MouseMovedAfterUpF) SelObj = null;


      for (Cnt = DispDataList.size - 1; Cnt >= 0; Cnt--) {

         pos = (DispData)DispDataList.items[Cnt];
         O = pos.dispObj;
         if (O == null) continue;

         if (O.parent == null) continue;

         // Above the focused object only its own contents count; once it is passed every lower
         // object counts.
         if (SelObj != null) {
            if (O == SelObj) {
               SelObj = null;
               continue;
            } else if (! SelObj.containsObj(O)) {
               continue;
            }
         }
         if (SimMainF.focusObj != null && O.containsObj(SimMainF.focusObj)) continue;

         // When updating, only candidates related to the focus or filtered by the editMode low
         // nibble of their ancestors below the page are kept.
         if (UpDateFlagP) {
            int colorV = 0;
            hitO = null;
            tempO = O;

            if (SimMainF.focusObj != null) {
               if (SimMainF.focusObj.parent == O.parent) {
                  if (O.parent != O.root) {
                     hitO = O;
                  }
               } else if (SimMainF.focusObj == O.parent) {
                  hitO = O;
               }
            }

            if (tempO.parent == EditObj) {
               if ((tempO.editMode & 15) > 1) hitO = O;
            } else if (tempO.parent != SimMainF.focusObj) {
               for (; tempO != null && tempO != EditObj; tempO = tempO.parent) {
                  colorV = tempO.editMode & 15;
                  if (colorV > 1) {
                     break;
                  }
               }
               if (colorV != 0) hitO = tempO;
            }
            if (hitO == null) continue;
         }


         if ((O.dirtyFlags & 1) != 0) {
            O.getBounds(EditObj, pos.matrix);
         }

         cx = (pos.matrix[0]*DPosX + pos.matrix[1]*DPosY + pos.matrix[2]);
         cy = (pos.matrix[3]*DPosX + pos.matrix[4]*DPosY + pos.matrix[5]);

         if (O.containsPoint(EditObj, cx, cy, 24, pos.matrix)) {

            // After the pointer has moved, an object whose 7x7 pixels around the point are all
            // fully transparent is remembered as a fallback and the search continues below it.
            if (MouseMovedAfterUpF && SimMainF.focusObj != null) {
               // 7x7 の範囲に描画される点があるかを調べる
               int alphaSum = 0;
               Rectangle rect = new Rectangle((int)DPosX - 3, (int)DPosY - 3, 7, 7);
               if (img == null){
                  img = new PixelCanvas(rect);
               } else {
                  img.bounds = rect;
                  img.fill(0);
               }

               pos.dispObj.draw(img, rect, pos.matrix, null, EditObj);
               for (int n = 0; n < 49; n++) {
                  alphaSum += img.pixels[n] >> 24 & 0xff;
               }

               if (alphaSum == 0) {
                  if (LastRegObj == null){
                     LastRegObj = pos.dispObj;
                  }
                  continue;
               }
            }
            returnobj = O;
            break;
         }
      }

      if (returnobj == null) {
         returnobj = LastRegObj;
      }

      // Climbs to the ancestor that sits directly under the root object, or that is a child or
      // sibling of the focused object.
      while (returnobj != null) {
         if (returnobj.parent == null) break;
         if (returnobj.parent.parent == null) break;

         if (SimMainF.focusObj != null) {
            if (SimMainF.focusObj == returnobj.parent) break;
            if (SimMainF.focusObj.parent == returnobj.parent) break;
         }
         returnobj = returnobj.parent;
      }

      return returnobj;
   }


   /**
    * Returns the hit target at a page point and sets RectPosType to the part that was hit; also
    * updates engine highlights and pointedObj while running.
    */
   SimObject GetItemAtPosForSim(double DPosX, double DPosY){
      int Cnt;
      DispData pos;
      double cx, cy;
      SimObject dispObj, tempO, LastRegObj, SimSelObj;
      boolean LastRegInsideF;
      PixelCanvas img = null;
      Rectangle selrect;

      LastRegObj = null;
      LastRegInsideF = false;
      SimSelObj = null;

      int DPosXInt = (int)DPosX;
      int DPosYInt = (int)DPosY;

      SimMainF.pointedObj = null;
      // While running, a point within 24 px of the focused object restricts the search to that
      // object alone.
      if (g_RunF && SimMainF.focusObj != null) {
         Cnt = 0;
         while (Cnt < DispDataList.size) {
            pos = (DispData)DispDataList.items[Cnt];
            dispObj = pos.dispObj;
            if (dispObj == null || dispObj != SimMainF.focusObj) {
               Cnt++;
               continue;
            }

            if ((dispObj.dirtyFlags & 0x01) != 0) {
               dispObj.getBounds(EditObj, pos.matrix);
            }
            cx = (pos.matrix[0]*DPosX + pos.matrix[1]*DPosY + pos.matrix[2]);
            cy = (pos.matrix[3]*DPosX + pos.matrix[4]*DPosY + pos.matrix[5]);
            if (dispObj.containsPoint(EditObj, cx, cy, 24, pos.matrix)) {
               SimSelObj = dispObj;
            }

            break;
         }

      }

      if (g_RunF) {

         for (Cnt = 0; Cnt < DispDataList.size; Cnt++) {
            pos = (DispData)DispDataList.items[Cnt];
            dispObj = pos.dispObj;
            if (dispObj == null) continue;

            if ((dispObj.dirtyFlags & 0x01) != 0) {
               dispObj.getBounds(EditObj, pos.matrix);
            }

            cx = (pos.matrix[0]*DPosX + pos.matrix[1]*DPosY + pos.matrix[2]);
            cy = (pos.matrix[3]*DPosX + pos.matrix[4]*DPosY + pos.matrix[5]);

            if (dispObj.containsPoint(EditObj, cx, cy, 24, pos.matrix)) {
               SimMainF.setObjHighlight(dispObj, true);
            } else {
               SimMainF.setObjHighlight(dispObj, false);
            }
         }
      }

      selrect = new Rectangle();

      for (Cnt = DispDataList.size - 1; Cnt >= 0; Cnt--) {

         pos = (DispData)DispDataList.items[Cnt];
         dispObj = pos.dispObj;
         if (dispObj == null) continue;

         if (SimSelObj != null) {
            if (dispObj != SimSelObj) continue;
         }


         // A current bounding box lets points more than 24 px outside it be skipped before the
         // exact shape test.
         if ((dispObj.dirtyFlags & 0x01) != 0) {
            dispObj.getBounds(EditObj, pos.matrix);

         } else {
            if (DPosXInt < pos.bounds[0] - 24 ||
                DPosYInt < pos.bounds[1] - 24 ||
                DPosXInt > pos.bounds[0] + pos.bounds[2] + 24 ||
                DPosYInt > pos.bounds[1] + pos.bounds[3] + 24) continue;

         }

         cx = (pos.matrix[0]*DPosX + pos.matrix[1]*DPosY + pos.matrix[2]);
         cy = (pos.matrix[3]*DPosX + pos.matrix[4]*DPosY + pos.matrix[5]);

         int w, h;

         w = dispObj.width;
         h = dispObj.height;

         if (dispObj.containsPoint(EditObj, cx, cy, 24, pos.matrix)) {
            if (SimMainF.pointedObj == null) {
               SimMainF.pointedObj = dispObj;
            }
            tempO = SimMainF.findTargetObj(EditObj, dispObj);
            if (tempO == null) continue;

            // Points inside the focused object's subtree skip the transparency test, so handles of
            // the focused object stay grabbable.
            if (SimMainF.focusObj == null || !SimMainF.focusObj.containsObj(dispObj)
                || EditObj == SimMainF.focusObj || !EditObj.containsObj(SimMainF.focusObj)) {

               // 7x7 の範囲に描画される点があるかを調べる
               int alphaSum = 0;
               Rectangle rectvsel = new Rectangle(DPosXInt - 3, DPosYInt - 3, 7, 7);
               if (img == null){
                  img = new PixelCanvas(rectvsel);
               } else {
                  img.bounds = rectvsel;
                  img.fill(0);
               }

               pos.dispObj.draw(img, rectvsel, pos.matrix, null, EditObj);
               for (int n = 0; n < 49; n++) {
                  alphaSum += img.pixels[n] >> 24 & 0xff;
               }
               // A transparent hit becomes the fallback unless one exists; a later transparent hit
               // with a click action replaces a fallback that has none.
               if (alphaSum == 0) {
                  if (LastRegObj == null) {
                     LastRegObj = dispObj;
                     LastRegInsideF = dispObj.containsPoint(EditObj, cx, cy, 0, pos.matrix);
                     continue;
                  }
                  if (dispObj.clickAction != 0 && LastRegObj.clickAction == 0) {
                     LastRegObj = dispObj;
                     LastRegInsideF = dispObj.containsPoint(EditObj, cx, cy, 0, pos.matrix);
                  }
                  continue;
               }

               // Chart objects can claim the point through their renderer, reported as part 10.
               if (dispObj.kind == 12 && ((ChartRenderer)dispObj.behavior.renderer).hitTest((int)cx, (int)cy, dispObj == EditObj)) {
                  RectPosType = 10;
                  return dispObj;
               }
            }

            SimObject returnobj = tempO;

            // 離れ点の判定領域
            double scaleX = Math.sqrt(pos.matrix[0] * pos.matrix[0] + pos.matrix[1] * pos.matrix[1]);
            double scaleY = Math.sqrt(pos.matrix[3] * pos.matrix[3] + pos.matrix[4] * pos.matrix[4]);
            int bw = (int)(w - 2 * SimMainF.handleHalfWidth * scaleX);
            int bh = (int)(h - 2 * SimMainF.handleHalfHeight * scaleY);
            if (bw < 0) bw = 0;
            if (bh < 0) bh = 0;
            selrect.setBounds(-bw / 2, -bh / 2, bw, bh);
            if (bw < 2 * SimMainF.handleHalfWidth * scaleX) {
               bw = (int)(2 * SimMainF.handleHalfWidth * scaleX);
            }
            if (bh < 2 * SimMainF.handleHalfHeight * scaleY) {
               bh = (int)(2 * SimMainF.handleHalfHeight * scaleY);
            }
            Rectangle outerrect = new Rectangle(-bw / 2, -bh / 2, bw, bh);

            // Classifies the point as body 1 or a handle: 2 corner with smaller x and y, 3
            // smaller-x edge, 4 corner with smaller x and larger y, 5 and 7 the larger-x corners,
            // 6 larger-x edge, 8 smaller-y edge, 9 larger-y edge; between inner and outer
            // rectangles the nearer edge decides.
            RectPosType = 1;
            if (cx <= selrect.x) {
               if (cy <= selrect.y) {
                  if (cy < outerrect.y) {
                     if (cx < outerrect.x) {
                        RectPosType = 2;
                     } else {
                        RectPosType = 8;
                     }
                  } else if (cx < outerrect.x) {
                     RectPosType = 3;
                  } else if (Math.abs(cx - selrect.x) > Math.abs(cy - selrect.y)) {
                     RectPosType = 3;
                  } else {
                     RectPosType = 8;
                  }
               } else if (cy >= selrect.y + selrect.height) {
                  if (cy > outerrect.y + outerrect.height) {
                     if (cx < outerrect.x) {
                        RectPosType = 4;
                     } else {
                        RectPosType = 9;
                     }
                  } else if (cx < outerrect.x) {
                     RectPosType = 3;
                  } else if (Math.abs(cx - selrect.x) > Math.abs(cy - (selrect.y + selrect.height))) {
                     RectPosType = 3;
                  } else {
                     RectPosType = 9;
                  }
               } else {
                  RectPosType = 3;
               }
            } else if (cx >= selrect.x + selrect.width) {
               if (cy <= selrect.y) {
                  if (cy < outerrect.y) {
                     if (cx > outerrect.x + outerrect.width) {
                        RectPosType = 5;
                     } else {
                        RectPosType = 8;
                     }
                  } else if (cx > outerrect.x + outerrect.width) {
                     RectPosType = 6;
                  } else if (Math.abs(cx - (selrect.x + selrect.width)) > Math.abs(cy - selrect.y)) {
                     RectPosType = 6;
                  } else {
                     RectPosType = 8;
                  }
               } else if (cy >= selrect.y + selrect.height) {
                  if (cy > outerrect.y + outerrect.height) {
                     if (cx > outerrect.x + outerrect.width) {
                        RectPosType = 7;
                     } else {
                        RectPosType = 9;
                     }
                  } else if (cx > outerrect.x + outerrect.width) {
                     RectPosType = 6;
                  } else if (Math.abs(cx - (selrect.x + selrect.width))
                             > Math.abs(cy - (selrect.y + selrect.height))) {
                     RectPosType = 6;
                  } else {
                     RectPosType = 9;
                  }
               } else {
                  RectPosType = 6;
               }
            } else if (cy <= selrect.y) {
               RectPosType = 8;
            } else if (cy >= selrect.y + selrect.height) {
               RectPosType = 9;
            }

            // While running, only the focused object exposes handles; any other hit counts as
            // body.
            if (g_RunF && returnobj != SimMainF.focusObj) {
               RectPosType = 1;
            }
            return returnobj;
         }
      }

      // A transparent fallback reports 1 when the point is strictly inside its shape and 11 when
      // it is only within the 24 px tolerance.
      if (LastRegObj != null) {
         tempO = SimMainF.findTargetObj(EditObj, LastRegObj);
         if (LastRegInsideF) {
            RectPosType = 1;
         } else {
            RectPosType = 11;
         }
         return tempO;
      }

      RectPosType = 0;
      return null;
   }

   void Print(SimObject SIP, String msg) {
      String str;

      if (SIP != null) {
         str = "" + SIP.getFullPath() + " > " + msg;
         System.out.println(str);
      } else {
         System.out.println(" > " + msg);

      }
   }

   void PrintErr(SimObject SIP, String msg) {
      String str;

      if (SIP != null) {
         str = "Err " + SIP.getFullPath() + " > " + msg;
         System.out.println(str);
      } else {
         System.out.println("Err > " + msg);

      }
   }

   public void next(){
      // Steps page time by one, never past the last frame name or below 0.
      if (EditObj.frameTime < EditObj.frameNames.length - 1){
         SimMainF.stepValue(EditObj, 1);
      }
   }
   public void prv(){
      if (EditObj.frameTime > 0){
         SimMainF.stepValue(EditObj, -1);
      }
   }
   public void home(){
      EditObj.setFrameTime(0);

   }

   public void print(String message) {
      System.out.println("> " + message);
   }

   /**
    * Returns a variable id for a name, reusing a binding matched case-insensitively; waits in 10
    * ms steps until running and no other getId is busy, and returns -1 on error, after the end or
    * when the variable has no device.
    */
   public int getId(String name) {

      // 再エントラント対策
      while (!g_RunF || GetIdBusy != 0) {
         if (ErrCode != 0) return -1;

         if (g_EndF) return -1;

         try {
           Thread.sleep(10);
         }
         catch (InterruptedException e) {}
      }

      GetIdBusy++;

      int i;
      for (i = 0; i < CommValDataList.size; i++){
         SimBinding valdata = (SimBinding)CommValDataList.items[i];
         if (valdata.text.equalsIgnoreCase(name)){
            if (valdata.device == null){

               GetIdBusy--;

               System.out.println("getId Error " + name + " が見つかりません。");

               return -1;
            }

            GetIdBusy--;

            return i; // 変数IDを返す
         }
      }

      SimBinding valdata = new SimBinding(rootObj, name);
      if (valdata.device == null){

         GetIdBusy--;

         System.out.println("getId Error " + name + " が見つかりません。");

         return -1;
      }

      // A new binding is appended, so i, the list size before the add, is its id.
      CommValDataList.add(valdata);

      GetIdBusy--;

      return i; // 変数IDを返す

   }

   /**
    * Returns "" when not running or when the id is outside the list.
    */
   public String get(int Id) {
      String ReturnStr;

      if (g_RunF) {
         if (Id >= 0 && Id < CommValDataList.size) {
            SimBinding bind = (SimBinding)CommValDataList.items[Id];
            ReturnStr = bind.getString();
         } else {
            ReturnStr = "";
         }

      } else {

         ReturnStr = "";

      }

      return ReturnStr;
   }

   public String get(int Id, int VarIdx ) {
      String ReturnStr;

      if (g_RunF) {
         if (Id >= 0 && Id < CommValDataList.size) {
            SimBinding bind = (SimBinding)CommValDataList.items[Id];
            ReturnStr = bind.getStringAt(VarIdx);
         } else {
            ReturnStr = "";
         }
      } else {

         ReturnStr = "";

      }

      return ReturnStr;
   }

   /**
    * Writes are dropped silently when not running or the id is unknown.
    */
   public void put(int Id, String Value) {

      if (g_RunF) {
         if (Id >= 0 && Id < CommValDataList.size) {
            SimBinding bind = (SimBinding)CommValDataList.items[Id];
            bind.setString(Value);
         }

      }

      return;
   }

   public void put(int Id, int VarIdx, String Value) {

      if (g_RunF) {
         if (Id >= 0 && Id < CommValDataList.size) {
            SimBinding bind = (SimBinding)CommValDataList.items[Id];
            bind.setStringAt(VarIdx, Value);
         }
      }
      return;
   }

   /**
    * Returns 0 when not running or the id is unknown.
    */
   public int getCount(int Id) {
      int Count;

      if (g_RunF) {
         if (Id >= 0 && Id < CommValDataList.size) {
            SimBinding valdata = (SimBinding)CommValDataList.items[Id];
            Count = valdata.getCount();
            return Count;
         }
      }

      return 0;
   }

   /**
    * Thread.sleep is static, so this always pauses the calling thread.
    */
   public void ThreadSleep(int Time){
      Thread ThisThread;

      ThisThread = Thread.currentThread();
      try {
         ThisThread.sleep(Time);
      }
      catch (Exception e) { }

   }

   /**
    * Runs a script on the calling thread's own ScriptInterpreter slot, creating one on first use;
    * while another thread holds the pause request, threads not already inside a script wait for it
    * to be released and then drop the call if SIP or any ancestor has been removed.
    */
   public void Execute(SimObject SIP, int InfoPointer) {

      int i, execIdx;
      Thread ThisThread;

      ThisThread = Thread.currentThread();

      if (SleepOtherReqThread != null && ThisThread != SleepOtherReqThread) {

         // すでに登録済みかを検索
         for (i = 0; i < ThreadCount; i++){
            if (ThreadTbl[i] == ThisThread) break;
         }

         // A thread already inside a script continues, so nested calls never wait on the pause
         // they themselves block.
         if (i < ThreadCount){
            if (ExecCount[i] != 0){
               // 実行中のスレッドであるので、処理を続行
               execIdx = i;

            } else  {

               execIdx = -1;
            }

         } else {

            execIdx = -1;
         }

         if (execIdx == -1){
            // 待機要求中であるので、解除されるまでここで待つ
            for (;;) {
               if (SleepOtherReqThread == null) break;
               try {
                  ThisThread.sleep(1);
               }
               catch (Exception e) {
               }
            }
            // objが削除済みかを検索
            for (SimObject tempobj = SIP; tempobj != null; tempobj = tempobj.parent) {
               if (tempobj.removed) {
                  return; // この処理を打ち切る
               }
            }

         }
      }

      if (ThreadTbl[0] == ThisThread){
         ExecCount[0]++;

         ExecDMTbl[0].execute(SIP, InfoPointer);

         ExecCount[0]--;
         return;
      }
      // Nested calls raise the slot's count for their duration so SleepOtherThreadExecute sees the
      // thread as busy.
      for (i = 1; i < ThreadCount; i++){
         if (ThreadTbl[i] == ThisThread){
            ExecCount[i]++;
            ExecDMTbl[i].execute(SIP, InfoPointer);
            ExecCount[i]--;
            return;
         }
      }
      synchronized (ThreadTbl) { // 同時に来たスレッドが同じ枠を取らないように
         i = ThreadCount;
         // The count is raised inside the lock so a pausing thread cannot miss the new slot; with
         // all 100 slots taken, the script is not run.
         if (ThreadCount < ThreadTbl.length){
            ThreadTbl[ThreadCount] = ThisThread;
            ExecDMTbl[ThreadCount] = new ScriptInterpreter();
            ExecDMTbl[ThreadCount].applet = this;
            ExecCount[ThreadCount] = 0;
            ThreadCount++;
            ExecCount[i]++;
         }
      }
      if (i < ThreadTbl.length){
         ExecDMTbl[i].execute(SIP, InfoPointer);
         ExecCount[i]--;

      } else {

         System.err.println("Thread Count Over!");
      }
   }

   /**
    * With true, marks the caller as pausing others and polls every 1 ms until every other slot's
    * count reaches 0; with false, lets waiting threads proceed.
    */
   void SleepOtherThreadExecute(boolean SleepF){
      int i;
      Thread ThisThread;

      ThisThread = Thread.currentThread();

      if (SleepF) {

         SleepOtherReqThread = ThisThread; // 他のスレッドを待機させるためのフラグ

         for (i = 0; i < ThreadCount; i++) {
            if (ThreadTbl[i] == ThisThread) continue;
            while (ExecCount[i] != 0) {
               try {

                  ThisThread.sleep(1);

               } catch (Exception e) {}
            }
         }
      }else{
         SleepOtherReqThread = null;
      }


   }

   /**
    * Key handling for slot Cnt; modifier flags update even while events are masked.
    */
   void this_keyPressed(int Cnt) {
      int keyCode;


      keyCode = EventTblX[Cnt];
      if (keyCode == 16) g_ShiftKey_DownF = true;
      if (keyCode == 17) g_ControlKey_DownF = true;
      if (g_MaskEventF) return;


      if (keyCode == 113) { // F2
         String UrlStr;


         // F2 opens the page's HTML file in a new window: the folder loses a leading "../" or "./"
         // and a trailing "-/" or "_/", e.g. "../demo-/" becomes codebase + "demo.html"; nothing
         // opens when that is already the current document.
         String FolderStr = Base_FolderName;
         if (FolderStr.indexOf("../") == 0){
            FolderStr = FolderStr.substring(3);
         } else if (FolderStr.indexOf("./") == 0){
            FolderStr = FolderStr.substring(2);
         }

         if (FolderStr.indexOf("-/") == FolderStr.length() - 2){
            FolderStr = FolderStr.substring(0, FolderStr.length() - 2);
         } else if (FolderStr.indexOf("_/") == FolderStr.length() - 2){
            FolderStr = FolderStr.substring(0, FolderStr.length() - 2);
         }


         UrlStr = getCodeBase() + FolderStr + ".html"; // スラッシュつきのフォルダパスになっているため
         if (! getDocumentBase().toString().equalsIgnoreCase(UrlStr)) {
            System.out.println("[F2Key] showDocument [" + UrlStr + "]");

            try {
               URL url = new URL(UrlStr);
               getAppletContext().showDocument(url, "_blank");
            }
            catch (Exception e) {
               System.out.println("Can not Open Document [" + UrlStr + "]");
            }

         }
      }



      if (WBModeNo != 0) {

         if (keyCode == 114) { // F3
            WBMode.readOnly = !WBMode.readOnly;
            WBMode.repaintAllButtons();

         } else if (keyCode == 155) { // Insert
            WBMode.selectButton(0);
         } else if (keyCode == 115) { // F4
            WBMode.selectButton(1);

         } else if (keyCode == 116) { // F5
            WBMode.selectButton(2);

         } else if (keyCode == 117) { // F6
            WBMode.selectButton(3);

         } else if (keyCode == 118) { // F7
            WBMode.selectButton(4);

         } else if (keyCode == 119) { // F8
            WBMode.selectButton(5);

         } else if (keyCode == 120) { // F9
            WBMode.selectButton(6);

         }
      }

      // Panel key presses skip the engine, since EventExec passes them to the panel next.
      if (EventType[Cnt] != 29) { // this_PanelkeyPressed
         SimMainF.handleKeyDown(EditObj, keyCode);
      }

   }

   void this_keyReleased(int Cnt) {
      int keyCode;


      keyCode = EventTblX[Cnt];
      if (keyCode == 16) g_ShiftKey_DownF = false;
      if (keyCode == 17) g_ControlKey_DownF = false;
      if (g_MaskEventF) return;

      if (DebugF) {
         if (keyCode == 113 || keyCode == 114 || keyCode == 115) return;
      }

      // F3 releases never reach the engine because F3 toggles the overlay on press.
      if (keyCode == 114) { // F3
         return;
      }

      {
         SimMainF.handleKeyReleased(EditObj, keyCode);
      }


   }

   void this_keyTyped(int Cnt) {
      char keyChar;

      keyChar = (char)EventTblY[Cnt];

      if (g_MaskEventF) return;

      SimMainF.handleCharTyped(EditObj, keyChar);

   }


   /**
    * Recomputes zoom with the same 2 px tolerance as run, rebuilds the buffer only when a
    * prescaled copy is in use, and while running clears the display list so the next updateDisp
    * re-adds and repaints every object.
    */
   void this_componentResized(int Cnt) {
      if (ErrCode != 0) return;



      windowWidth = getSize().width;
      windowHeight = getSize().height;
      if (windowWidth < EditObjWidth) {
         if (windowWidth - EditObjWidth >= -2) {
            windowWidth = EditObjWidth;
         }
      }
      if (windowHeight < EditObjHeight) {
         if (windowHeight - EditObjHeight >= -2) {
            windowHeight = EditObjHeight;
         }
      }
      ZoomW = (double)windowWidth / (double)EditObjWidth;
      ZoomH = (double)windowHeight / (double)EditObjHeight;
      ZoomedF = (ZoomW != 1 || ZoomH != 1);

      if (scaledBuffer != null){
         scaledBuffer = null;

         for (int i = 0; i < bufferPixels.length; i++){
            bufferPixels[i] = 0xffffffff;
         }

         bufferSource = new MemoryImageSource(EditObjWidth, EditObjHeight, bufferPixels, 0, EditObjWidth);
         bufferSource.setAnimated(true);
         bufferImage = createImage(bufferSource);


         if (ZoomW != 1 || ZoomH != 1){
            scaledBuffer = bufferImage.getScaledInstance(windowWidth, windowHeight, Image.SCALE_FAST);
         }
      }


      if (g_RunF) {
         {
            for (int i = DispDataList.size - 1; i >= 0; i--){
               DispDataList.removeAt(i);
            }

         }
         updateDisp();
      }


   }

// フォーカス処理
   void ShowSysMsg(String s) {
      showStatus(s + " ");
   }
   /**
    * The hint is stored and shown only when hints are enabled.
    */
   void ShowHint(String s) {
      if (ShowHintF) {
         Hint = s;
         showStatus(s +" ");
      }
   }

   /**
    * ActionEvents with ids 5050 to 5250 form a script API: the event source is an array that
    * carries arguments in and results out, and the action command carries an id or text. Requests
    * are ignored when not running or when the id is outside CommValDataList; other ids in the
    * range are consumed without effect.
    */
   protected void processEvent(AWTEvent e) {
      int id = e.getID();
      if (id >= 5050 && id <= 5250) {
         ActionEvent ae = (ActionEvent)e;
         switch (id) {
            case 5050:
               // 実行開始まで待つ
               if (!g_RunF || SimMainF.tickCount == 0) {
                  for (int i = 0; i < 30 && (!g_RunF || SimMainF.tickCount == 0); i++) {
                     try {
                        Thread.sleep(100);
                     } catch (InterruptedException ex) {}
                  }
               }
               ((int[])ae.getSource())[0] = getId(ae.getActionCommand());
               break;
            case 5051:
               {
                  int[] source = (int[])ae.getSource();
                  int Id = source[0];
                  if (g_RunF && Id >= 0 && Id < CommValDataList.size) {
                     source[0] = ((SimBinding)CommValDataList.items[Id]).getCount();
                  }
                  break;
               }
            case 5052:
            case 5053:
               {
                  double[] source = (double[])ae.getSource();
                  int Id = (int)source[0];
                  if (g_RunF && Id >= 0 && Id < CommValDataList.size) {
                     SimBinding bind = (SimBinding)CommValDataList.items[Id];
                     if (id == 5052) {
                        source[0] = bind.getNumber();
                        break;
                     }
                     source[0] = bind.getNumberAt((int)source[1]);
                  }
                  break;
               }
            case 5054:
               {
                  double[] source = (double[])ae.getSource();
                  int Id = ValueUtil.parseInt(ae.getActionCommand());
                  if (g_RunF && Id >= 0 && Id < CommValDataList.size) {
                     ((SimBinding)CommValDataList.items[Id]).writeDoubles(source);
                  }
                  break;
               }
            // 5055 and 5056 read through the same int array, with the id in element 0 and, for the
            // indexed form, the index in element 1.
            case 5055:
            case 5056:
               {
                  int[] source = (int[])ae.getSource();
                  int Id = source[0];
                  if (g_RunF && Id >= 0 && Id < CommValDataList.size) {
                     SimBinding bind = (SimBinding)CommValDataList.items[Id];
                     if (id == 5055) {
                        source[0] = (int)bind.getNumber();
                        break;
                     }
                     source[0] = (int)bind.getNumberAt(source[1]);
                  }
                  break;
               }
            case 5057:
               {
                  int[] source = (int[])ae.getSource();
                  int Id = ValueUtil.parseInt(ae.getActionCommand());
                  if (g_RunF && Id >= 0 && Id < CommValDataList.size) {
                     ((SimBinding)CommValDataList.items[Id]).writeInts(source);
                  }
                  break;
               }
            case 5058:
            case 5059:
               {
                  // The string forms pass the id as text in element 0 and, for 5059, the index as
                  // text in element 1; the result replaces element 0.
                  String[] source = (String[])ae.getSource();
                  int Id = ValueUtil.parseInt(source[0]);
                  if (g_RunF && Id >= 0 && Id < CommValDataList.size) {
                     SimBinding bind = (SimBinding)CommValDataList.items[Id];
                     if (id == 5058) {
                        source[0] = bind.getString();
                        break;
                     }
                     source[0] = bind.getStringAt(ValueUtil.parseInt(source[1]));
                  }
                  break;
               }
            case 5060:
               {
                  String[] source = (String[])ae.getSource();
                  int Id = ValueUtil.parseInt(ae.getActionCommand());
                  if (g_RunF && Id >= 0 && Id < CommValDataList.size) {
                     ((SimBinding)CommValDataList.items[Id]).writeStrings(source);
                  }
                  break;
               }
            case 5061:
            case 5062:
               {
                  double[] source = (double[])ae.getSource();
                  int Id = (int)source[0];
                  if (g_RunF && Id >= 0 && Id < CommValDataList.size) {
                     SimBinding bind = (SimBinding)CommValDataList.items[Id];
                     if (id == 5061) {
                        bind.setNumber(source[1]);
                        break;
                     }
                     bind.setNumberAt((int)source[1], source[2]);
                  }
                  break;
               }
            case 5063:
               {
                  double[] source = (double[])ae.getSource();
                  int Id = ValueUtil.parseInt(ae.getActionCommand());
                  if (g_RunF && Id >= 0 && Id < CommValDataList.size) {
                     ((SimBinding)CommValDataList.items[Id]).readDoubles(source);
                  }
                  break;
               }
            case 5064:
            case 5065:
               {
                  int[] source = (int[])ae.getSource();
                  int Id = source[0];
                  if (g_RunF && Id >= 0 && Id < CommValDataList.size) {
                     SimBinding bind = (SimBinding)CommValDataList.items[Id];
                     if (id == 5064) {
                        bind.setNumber((double)source[1]);
                        break;
                     }
                     bind.setNumberAt(source[1], source[2]);
                  }
                  break;
               }
            case 5066:
               {
                  int[] source = (int[])ae.getSource();
                  int Id = ValueUtil.parseInt(ae.getActionCommand());
                  if (g_RunF && Id >= 0 && Id < CommValDataList.size) {
                     ((SimBinding)CommValDataList.items[Id]).readInts(source);
                  }
                  break;
               }
            case 5067:
            case 5068:
               {
                  int[] source = (int[])ae.getSource();
                  int Id = source[0];
                  if (g_RunF && Id >= 0 && Id < CommValDataList.size) {
                     SimBinding bind = (SimBinding)CommValDataList.items[Id];
                     if (id == 5067) {
                        bind.setString(ae.getActionCommand());
                        break;
                     }
                     bind.setStringAt(source[1], ae.getActionCommand());
                  }
                  break;
               }
            case 5069:
               {
                  String[] source = (String[])ae.getSource();
                  int Id = ValueUtil.parseInt(ae.getActionCommand());
                  if (g_RunF && Id >= 0 && Id < CommValDataList.size) {
                     ((SimBinding)CommValDataList.items[Id]).readStrings(source);
                  }
                  break;
               }
            case 5070:
               {
                  Applet source = (Applet)ae.getSource();
                  String cmd = ae.getActionCommand();
                  // The command is "id,no", e.g. "3,10005" watches variable 3 with number 10005;
                  // numbers outside 10000 to 19999 become 0.
                  String IdStr = cmd.substring(0, cmd.indexOf(','));
                  String NoStr = cmd.substring(cmd.indexOf(',') + 1);
                  int Id = ValueUtil.parseInt(IdStr);
                  int No = ValueUtil.parseInt(NoStr);
                  if (No < 10000 || No > 19999) {
                     No = 0;
                  }
                  if (g_RunF && Id >= 0 && Id < CommValDataList.size) {
                     ((SimBinding)CommValDataList.items[Id]).setWatch(source, No);
                  }
                  break;
               }
            case 5071:
               System.out.println("> " + ae.getActionCommand());
               break;
            default:
               break;
         }
      } else {
         // All other events take the normal AWT path.
         super.processEvent(e);
      }
   }

}
