/*
 * Runs a maze game on a transparent SurfaceView: makeMaze carves a random maze into a passage
 * bitmask grid and places ball and goal, then a game thread loops at about 20 frames per second,
 * applying one queued touch flick and the tilt from setAcc, resolving contacts with wall faces and
 * rounded wall ends in moveBall, and drawing. Touch input crosses from the UI thread through a
 * synchronized queue, isGameOver is volatile, and results reach MainActivity through posted
 * runnables. recalcLayout, run from surfaceChanged, sets the block size, offsets, collision radii
 * and ball drawable that drawing and physics use; surfaceDestroyed stops the thread and releases
 * sounds.
 */
package mie_u.mach.robot.mazeplane;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.LinkedList;
import java.util.Queue;

public class SimpleSurfaceView
      extends SurfaceView
      implements Runnable, SurfaceHolder.Callback
{
   private static final String TAG        = "MazePlane";
   /**
    * Field size limits in cells; MAX_X2 and MAX_Y2 add one margin column or row on each side, so
    * neighbour lookups at the border stay inside the arrays.
    */
   private static final int    MIN_XY      = 2;
   private static final int    MAX_X       = 10;
   private static final int    MAX_X2      = 12;
   private static final int    MAX_Y       = 15;
   private static final int    MAX_Y2      = 17;
   /**
    * Contact kinds stored in refx and refy: REF_X and REF_Y are flat wall faces, REF_CIRCLE a
    * rounded wall end reached at t >= 0, REF_INSIDE a wall end the ball already overlaps, REF_NON
    * no contact. collisionXY compares these numerically, so values above REF_Y count as wall-end
    * kinds.
    */
   private static final int    REF_NON     = 0;
   private static final int    REF_X       = 1;
   private static final int    REF_Y       = 2;
   private static final int    REF_NEG     = 3;
   private static final int    REF_YX      = 4;
   private static final int    REF_NEGYX   = 5;
   private static final int    REF_CIRCLE  = 6;
   private static final int    REF_INSIDE  = -1;
   /**
    * Bits of a field cell; a set bit marks an open passage on that side and a clear bit a wall,
    * which is how hasWall reads them.
    */
   private static final int    WALL_ALL    = 0;
   private static final int    WALL_BOTTOM = (1 << 0);   // WALL_DOWN=WALL_BOTTOM
   private static final int    WALL_RIGHT  = (1 << 1);
   private static final int    WALL_TOP    = (1 << 2);   // WALL_UP=WALL_TOP
   private static final int    WALL_LEFT   = (1 << 3);
   /**
    * Reference screen and block size; recalcLayout scales blockSize by the largest quarter step at
    * which this reference screen fits.
    */
   private static final int    DEFAULT_WIDTH      = 480;
   private static final int    DEFAULT_HEIGHT     = 720;
   private static final int    DEFAULT_BLOCK_SIZE = 48;
   private static final int    WALL_WIDTH         = 6;
   /**
    * EPS snaps near-zero displacements and contact times to exactly zero, VEL_EPS zeroes tiny
    * speeds after a bounce, and ELASTICITY keeps half the normal speed on a flat wall.
    */
   private static final float  FLT_MAX            = Float.MAX_VALUE;
   private static final float  EPS                = 0.0001f;
   private static final float  VEL_EPS            = 0.0001f;
   /**
    * VEL_SC turns a flick into field cells per frame and ACC_SC turns tilt into cells per frame
    * squared, since moveBall advances one frame per call with restTime 1.
    */
   private static final float  VEL_SC             = 0.1f;
   private static final float  ACC_SC             = 0.001f;
   private static final float  ELASTICITY         = 0.5f;
   /**
    * Target frame period: 1000 / 20 = 50 ms.
    */
   private static final long   FPS                = 20;
   private static final long   FRAME_TIME         = 1000 / FPS;
   /**
    * Static, so every instance shares it; access goes through the synchronized getEvent and
    * queueEvent, and initGame clears it under the same lock.
    */
   private static final Queue<EventData> events   = new LinkedList<EventData>();

   private MainActivity      mainAct    = null;
   /**
    * Volatile because the UI thread sets it in initGame and resumeGame while the game thread reads
    * and sets it each frame; while it is true, run skips physics and queueEvent drops input.
    */
   public  volatile boolean  isGameOver = false;

   // 迷路フィールド
   public  int               fieldX     = MAX_X;
   /**
    * Active maze size in cells, clamped to MIN_XY..MAX_X and MIN_XY..MAX_Y by checkFieldSize.
    */
   public  int               fieldY     = MAX_Y;
   /**
    * Play time in ms, grown by run from wall-clock frame durations.
    */
   public  int               timeSpent  = 0;
   /**
    * Indexed [x+1][y+1]: index 0 and fieldX+1 (fieldY+1) are margin cells left at 0, which
    * drawField uses to draw the outer border.
    */
   private int[][]           field      = new int[MAX_X2][MAX_Y2];
   /**
    * Snapshot taken by saveGame and restored by resumeGame.
    */
   private int[][]           savedField = new int[MAX_X2][MAX_Y2];
   private PointF            posGoal    = new PointF();
   /**
    * Positions in field units: array cell (i, j) covers x from i-1 to i and y from j-1 to j, so a
    * cell centre sits at a .5 coordinate.
    */
   private PointF            posBall    = new PointF();
   private PointF            savedGoal  = new PointF();
   private PointF            savedBall  = new PointF();
   /**
    * Velocity in field units per frame, acceleration in field units per frame squared.
    */
   private PointF            velBall    = new PointF();
   private PointF            accBall    = new PointF();
   /**
    * Scratch state shared by moveBall and every collision helper for the current sub-step.
    */
   private CollData          collData   = new CollData();
   private Paint             paint;
   private ShapeDrawable     ballShape;
   private int               width;
   private int               height;
   /**
    * Holds the block scale only briefly inside recalcLayout; afterwards it holds the display
    * density, which the wall stroke width and the flick speed multiply by.
    */
   private float             scale      = 1.0f;
   /**
    * Pixel offset of the field's top-left corner.
    */
   private float             ofsX;
   private float             ofsY;
   private int               blockSize;
   /**
    * Ball radius in pixels, a quarter of blockSize.
    */
   private int               ballRad;
   private int               goalRad;
   /**
    * Down position and time of the current touch, read on ACTION_UP to compute the flick.
    */
   private long              preTouchTime;
   private float             preTouchX;
   private float             preTouchY;
   /**
    * True only when the press started over the ball.
    */
   private boolean           isTouched;
   private SurfaceHolder     surfaceHolder = null;
   private Thread            thread        = null;
   /**
    * Frame timing, written by the game thread in run.
    */
   private long              frameStart = 0;
   private long              frameElapsed = 0;
   private long              prevTimeSpent = 0;
   
   // 音
   private SoundPool soundPool = null;
   /**
    * Indices into soundId for playSound.
    */
   public static final int SOUND_ERROR    = 0;
   public static final int SOUND_COMPLETE = 1;
   public static final int SOUND_GET      = 2;
   /**
    * Pool ids returned by SoundPool.load.
    */
   private int     soundBuzzer2;  // ブザー音
   private int     soundPinpon;   // ピンポン
   private int     soundPo;       // ポ
   private int[] soundId = new int[3];

   // 作業用変数
   private int[][]   work    = new int[MAX_X2][MAX_Y2];               // 作業フィールド
   /**
    * Indexed by a visited cell's work value; gives the number of moves the matching branch in
    * makeMaze picks among, so Math.random() * dirTable[v] yields a dir in that range.
    */
   private int[]     dirTable =
   {
      0, 1, 1, 1,
      2, 1, 2, 2,
      3, 1, 2, 2,
      3, 2, 3, 3,
   };
   private int[]     nextDir = {6, 2, 4, 8};

   /**
    * All three constructors funnel into init, so the view behaves the same whether built in code
    * or inflated from a layout.
    */
   public SimpleSurfaceView(Context context)
   {
      super(context);
      init(context);
   }
   public SimpleSurfaceView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      init(context);
   }
   public SimpleSurfaceView(Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
      init(context);
   }
   /**
    * The context must be a MainActivity or the cast throws; showStatus, gameOver and timeLimit are
    * read from it. isGameOver starts true so the game thread only draws until initGame runs.
    */
   private void init(Context context)
   {
      mainAct = (MainActivity)context;
      surfaceHolder = getHolder();  // SurfaceHolder を取得
      // A translucent format plus top Z order lets the pixels cleared in draw show whatever lies
      // beneath the surface.
      surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);   // 透過設定
      setZOrderOnTop(true);                               // 最前面に配置
      surfaceHolder.addCallback(this);                    // イベントを受け取るように登録
      paint       = new Paint(Paint.ANTI_ALIAS_FLAG); // 描画設定を生成
      isGameOver  = true;
      initSound(context);
   }
   @Override
   public void surfaceCreated(SurfaceHolder holder)
   {
      // Reloads sounds if surfaceDestroyed released the pool, then starts a new game loop thread
      // for this surface lifetime.
      initSound(getContext());
      thread = new Thread(this);
      thread.start();
   }

   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
   {
      // 新たにサーフェス作られた時。向き変更時に呼ばれる
      this.width = width;
      this.height = height;
      // Layout must be recalculated before the next frame, since blockSize, ofsX, ofsY and the
      // ball drawable come from it.
      recalcLayout();
   }
   @Override
   public void surfaceDestroyed(SurfaceHolder holder)
   {
      // Nulling thread stops run at its next check; the interrupt ends its sleep, and the join waits
      // until it no longer draws or clears thread.
      Thread old = thread;
      thread = null;
      if (old != null)
      {
         old.interrupt();
         try
         {
            old.join();
         }
         catch (InterruptedException e)
         {
         }
      }
      if (soundPool != null)
      {
         // Nulling the pool makes playSound a no-op and lets initSound build a new one.
         soundPool.release();
         soundPool = null;
      }
   }
   // ゲーム状態表示
   public void showStatus()
   {
      // post runs the Runnable on the UI thread, since the game thread calls this and MainActivity
      // updates views.
      post(new Runnable()
      {
         @Override
         public void run()
         {
            mainAct.showStatus();
         }
      });
   }
   // メッセージ表示
   public void showMessage(final int mesID)
   {
      // This runs on the game thread; post hands the focus change and the dialog to the UI thread.
      post(new Runnable()
      {
         @Override
         public void run()
         {
            setFocusable(false);
            mainAct.gameOver(mesID);
         }
      });
   }
   // ゲーム開始
   public void initGame(boolean isNewGame)
   {
      // isGameOver stays true during the reset so the game thread skips physics and queueEvent
      // rejects input while maze and ball are rebuilt; the queue is cleared under the same lock
      // queueEvent uses, so no stale flick survives.
      isGameOver  = true;
      synchronized (this)
      {
         events.clear();
      }
      // A new game builds a maze, zeroes the time and snapshots it for resumeGame; otherwise the
      // current maze, positions and time carry on.
      if (isNewGame)
      {
         makeMaze();
         timeSpent = 0;           // 論理時間
         saveGame();
      }
      showStatus();
      setFocusable(true);
      invalidate();
      isGameOver  = false;
   }
   /*******************************************
    * UIイベント処理（スレッドセーフ実装）
    *******************************************/
   public synchronized EventData getEvent()
   {
      return events.poll();      // 無い場合は、nullを返す
   }
   public synchronized void queueEvent(int id, float x, float y)
   {
      // Input arriving after a goal or miss, or during initGame, is dropped.
      if (!isGameOver)
      {
         events.offer(new EventData(id, x, y));    // キューにデータを追加
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent event)
   {
      boolean handled = true;
      if (isGameOver)
      {
         handled = super.onTouchEvent(event);
      }
      else
      {
         switch (event.getAction())
         {
         case MotionEvent.ACTION_DOWN:
            preTouchTime = event.getEventTime();
            preTouchX    = event.getX();
            preTouchY    = event.getY();
            // ボールが近傍のときだけ操作可能にする
            PointF pos   = convPosToSc(posBall);
            // The hit test uses the ball's bounding square in screen pixels, not its circle.
            if (preTouchX >= (pos.x - ballRad) && preTouchX <= (pos.x + ballRad) && preTouchY >= (pos.y - ballRad) && preTouchY <= (pos.y + ballRad))
            {
               isTouched = true;
            }
            else
            {
               isTouched = false;
            }
            break;
         case MotionEvent.ACTION_UP:
            if (isTouched)
            {
               long  dt = event.getEventTime() - preTouchTime;
               // Example: a 96 px drag over 200 ms with blockSize 96 and scale 2 gives 96 * (0.1 /
               // 96 / 1000 * 200) * 2 = 0.04 cells per frame; the result grows with both drag
               // length and press duration.
               float vs = VEL_SC / blockSize / 1000;  // 1ms あたりの速度
               float vx = (event.getX() - preTouchX) * (vs * dt) * scale;
               float vy = (event.getY() - preTouchY) * (vs * dt) * scale;
               // Id 1 is the only kind queued here; processEvent reads only x and y.
               queueEvent(1, vx, vy);
            }
            isTouched = false;
            break;
         }
      }
      return (handled);
   }

   @Override
   public void run()
   {
      // Ends when surfaceDestroyed nulls thread or interrupts it.
      while (thread != null && !Thread.currentThread().isInterrupted())
      {
         prevTimeSpent = timeSpent;
         frameStart = System.currentTimeMillis();
         if (!isGameOver)
         {
            processEvent();       // イベント処理
            moveBall();           // ボール移動
         }
         draw();                  // 描画

         // FRAME_TIME 経過待ち
         frameElapsed = System.currentTimeMillis() - frameStart;
         // Sleeps out the rest of the 50 ms frame; an interrupt from surfaceDestroyed ends the
         // loop.
         if (frameElapsed < FRAME_TIME)
         {
            try
            {
               Thread.sleep(FRAME_TIME - frameElapsed);
            }
            catch (InterruptedException e)
            {
               break;
            }
         }
   
         // timeSpent grows by the measured frame length including the sleep, so slow frames still
         // count in full.
         if (!isGameOver)
         {
            // 経過時間加算
            timeSpent += System.currentTimeMillis() - frameStart;
   
            // ゴールチェック
            if (checkGoal())
            {
               // Setting isGameOver here stops physics on later frames while draw keeps running;
               // continue skips the time-limit and status checks.
               isGameOver = true;
               // message
               playSound(SOUND_COMPLETE);
               showMessage(MainActivity.MES_COMPLETE);
               continue;
            }
            
            // 残り時間チェック
            if (mainAct.timeLimit > 0 && mainAct.timeLimit <= timeSpent)
            {
               // A timeLimit of 0 or less means no limit.
               isGameOver = true;
               // message
               playSound(SOUND_ERROR);
               showMessage(MainActivity.MES_MISS);
               continue;
            }
   
            // ステータス表示
            if ((timeSpent / 1000) - (prevTimeSpent / 1000)  > 0)
            {
               // Refreshes status only when a whole-second boundary is crossed, e.g. 1950 ms to
               // 2000 ms gives 2 - 1 = 1.
               showStatus();
            }
         }
      }
      // Cleared again on exit, so thread is null once the loop has ended by any path.
      thread = null;
   }

   /**
    * 加速度イベント処理
    */
   public void setAcc(float[] acc)
   {
      // Rounds each axis down to a multiple of 0.5 before scaling, with x negated. Example: acc[0]
      // = 3.7 gives floor(-7.4) = -8, so accBall.x = -4 * 0.001 = -0.004; acc[1] = 0.3 gives
      // floor(0.6) = 0, so accBall.y = 0.
      accBall.x = (float)(Math.floor(-acc[0] / 0.5) * 0.5 * ACC_SC);
      accBall.y = (float)(Math.floor( acc[1] / 0.5) * 0.5 * ACC_SC);
   }

   /**
    * 移動イベント処理
    */
   private boolean processEvent()
   {
      EventData event;
      boolean eventFound = false;
   
      // One queued flick at most is applied per frame; further events wait for later frames.
      if ((event = getEvent()) != null)  // UIイベント取得
      {
         // A flick replaces the velocity outright rather than adding to it.
         velBall.x = event.x; // 速度を設定
         velBall.y = event.y;
         eventFound = true;
      }

      return eventFound;
   }

   /**
    * 指定フィールド内に点があるかどうかの判定
    */
   private boolean isInField(float x, float y)
   {
      // Half-open range in field units: x = fieldX lies outside.
      return x >= 0 && x < fieldX && y >= 0 && y < fieldY;
   }
   
   /**
    * 指定の壁の有無
    */
   private boolean hasWall(float x, float y, int dir)
   {
      // The +1 shifts a field coordinate onto the margin-offset array and truncation picks the
      // cell holding the point. Returns true when the passage bit for dir is clear, so a margin
      // cell, whose bits are 0, reads as walled on every side.
      return (field[(int)x + 1][(int)y + 1] & dir) == 0;
   }

   /**
    * ゼロに調整
    */
   float adjustZero(float v)
   {
      // Exact zero matters: collisionX, collisionY and moveBall branch on t == 0 to end the frame,
      // so contact times within EPS of zero must become 0.
      return (Math.abs(v) < EPS) ? 0 : v;
   }
   double adjustZero(double v)
   {
      return (Math.abs(v) < EPS) ? 0 : v;
   }

   /**
    * ボールの移動
    */
   void moveBall()
   {
      boolean isOk = false;
          
      // restTime is the share of the frame still to simulate. The loop repeats only when a handler
      // returns false, which happens for a REF_INSIDE contact; any other outcome ends this frame's
      // movement.
      collData.restTime = 1;

      while (!isOk)
      {
         // Constant-acceleration step over restTime: d = v*t + a*t^2/2. Example: v = 0.04, a =
         // 0.002, t = 1 gives dx = 0.041 and target xt = x + 0.041.
         collData.dx = (accBall.x / 2 * collData.restTime + velBall.x) * collData.restTime;
         collData.dy = (accBall.y / 2 * collData.restTime + velBall.y) * collData.restTime;
         collData.xt = posBall.x + collData.dx;
         collData.yt = posBall.y + collData.dy;
         
         // X,Y方向の衝突判定
         boolean isCollX = checkCollisionX();
         // Each check fills only its own axis fields (tx, xwx, xwy, refx, nx or ty, ywx, ywy,
         // refy, ny), so both results are available to choose from below.
         boolean isCollY = checkCollisionY();

         // 衝突していない
         if (!isCollX && !isCollY)
         {
            isOk = noCollision();
         }
         // 平行な壁に衝突
         else if (isCollY && !isCollX)
         {
            isOk = collisionY();
         }
         else if (isCollX && !isCollY)
         {
            isOk = collisionX();
         }
         // 壁と辺時間重複
         else if (isCollX && isCollY)
         {
            // Both contacts at time zero: the frame ends after the handler chosen below.
            if (collData.tx == 0 && collData.ty == 0)
            {
               collData.restTime = 0;
            }
            // Contacts at nearly equal times are resolved together; otherwise the earlier axis is
            // handled and the later one is left for a later frame.
            if (Math.abs(collData.tx - collData.ty) < EPS)
            {
               isOk = collisionXY();
            }
            else if (collData.tx < collData.ty)
            {
               isOk = collisionX();
            }
            else
            {
               isOk = collisionY();
            }
         }
      }
   }

   // X方向の衝突検出
   boolean checkCollisionX()
   {
      // Face and wall-end checks both write the X fields of collData, so the face result is saved
      // here and restored below if it comes no later than the wall-end contact.
      float   tx   = 0;
      float   xw   = 0;
      float   yw   = 0;
      int     refx = 0;
      PointF  nx= new PointF();
      
      // 壁判定
      boolean isCollWall = checkCollisionWallX();

      if (isCollWall)
      {
         tx   = collData.tx;
         xw   = collData.xwx;
         yw   = collData.xwy;
         refx = collData.refx;
         nx.x = collData.nx.x;
         nx.y = collData.nx.y;
      }

      // 辺・角判定
      boolean isCollEdge = checkCollisionEdgeX();

      // The face result wins when only it hit, or when both hit and its time lies in [0, wall-end
      // time]; otherwise the wall-end values already in collData stand.
      if (isCollEdge && isCollWall && tx >= 0 && tx <= collData.tx || !isCollEdge && isCollWall)
      {
         collData.tx   = tx;
         collData.xwx  = xw;
         collData.xwy  = yw;
         collData.refx = refx;
         collData.nx.x = nx.x;
         collData.nx.y = nx.y;
      }

      return isCollWall || isCollEdge;
   }
   
   // 壁衝突判定
   boolean checkCollisionWallX()
   {
      boolean hit;
      float   dx;
      int     cd;  // Wall Check dir
      float   xw;
      
      collData.refx = REF_NON;

      // xw is the ball-centre x at which it touches the next vertical wall line ahead, one ball
      // radius plus half a wall width before the line. Example: x = 2.5, brad = 0.25, wallw =
      // 0.0625 moving right gives xw = 3 - 0.3125 = 2.6875.
      if (collData.dx > EPS)
      {
         dx = 1;
         cd = WALL_RIGHT;
         xw = ((int)posBall.x + 1) - (collData.brad + collData.wallw);
      }
      else if (collData.dx < -EPS)
      {
         dx = -1;
         cd = WALL_LEFT;
         xw = ((int)posBall.x + 0) + (collData.brad + collData.wallw);
      }
      else
      {
         // Without meaningful x motion there is no face contact on this axis.
         return false;
      }
      
      hit = true;
      collData.refx = REF_X;
      
      loop:
      while (true)
      {
         // Walks column by column while the contact position is within this step's reach of xt.
         while ((dx > 0 && xw <= collData.xt) || (dx < 0 && xw >= collData.xt))
         {
            collData.xwx = xw;
            // tx is the fraction of the step at contact: from x = 2.5 with dx = 0.5, (2.6875 -
            // 2.5) / 0.5 = 0.375.
            collData.tx = (xw - posBall.x) / collData.dx;
            collData.tx = adjustZero(collData.tx);
            
            // Negative tx means the centre is already past the contact line; if the current cell
            // is walled on that side, contact counts as now (tx = 0) at the present position,
            // otherwise the next column is tried.
            if (collData.tx < 0)
            {
               if (hasWall(posBall.x, posBall.y, cd))
               {
                  collData.tx = 0;
                  collData.xwy = posBall.y;
                  collData.nx.x = (dx > 0) ? -1 : 1;
                  collData.nx.y = 0;
                  break loop;
               }
               xw += dx;
               continue loop;
            }
            // The y at the contact moment decides which row's wall is tested.
            float yw = posBall.y + collData.tx * collData.dy;
            collData.xwy = yw;
            // Leaving the field ends the search with no hit.
            if (isInField(xw, yw))
            {
               if (hasWall(xw, yw, cd))
               {
                  collData.nx.x = (dx > 0) ? -1 : 1;
                  collData.nx.y = 0;
                  break loop;
               }
               xw += dx;
               continue loop;
            }
            break;
         }
         // No wall within reach: tx becomes the full step fraction, (xt - x) / dx = 1.
         collData.tx   = (collData.xt - posBall.x) / collData.dx;
         collData.refx = REF_NON;
         hit = false;
         break loop;
      }

      return hit;
   }

   // 辺・角衝突判定
   boolean checkCollisionEdgeX()
   {
      float   dx;
      float   dy;
      int     cd;  // Wall Check dir
      int     id;  // Edge id
      float[] tm = {0};
      float   tmin;
      float   xw;
      float   xc;   // corner x

      PointF  cent = new PointF();
      
      collData.refx = REF_NON;

      // xw here sits half a wall width inside the column side without the ball radius, because the
      // radius enters through the loop bound and getCollisionTime.
      if (collData.dx > EPS)
      {
         dx = 1;
         cd = WALL_RIGHT;
         xw = ((int)posBall.x + 1) - collData.wallw;
      }
      else if (collData.dx < -EPS)
      {
         dx = -1;
         cd = WALL_LEFT;
         xw = ((int)posBall.x + 0) + collData.wallw;
      }
      else
      {
         // Without x motion the side nearer the ball centre is checked in a single pass, since y
         // motion can still bring a wall end there into contact.
         dx = 0;
         if (posBall.x % 1 >= 0.5)
         {
            cd = WALL_RIGHT;
            xw = ((int)posBall.x + 1) - collData.wallw;
         }
         else
         {
            cd = WALL_LEFT;
            xw = ((int)posBall.x + 0) + collData.wallw;
         }
      }
      
      if (collData.dy > EPS)
      {
         dy = 1;
      }
      else if (collData.dy < -EPS)
      {
         dy = -1;
      }
      else
      {
         dy = 1;  // 検索出来ないので重ならないが値が入っていないといけ無い
      }

      collData.refx = REF_NON;
      
      loop:
      while (true)
      {
         // Continues while the column side, less a ball radius, is within reach of xt; the dx == 0
         // case makes one pass and stops.
         while ((dx > 0 && xw - collData.brad <= collData.xt) || (dx < 0 && xw + collData.brad >= collData.xt) || dx == 0)
         {
            if (dy != 0)
            {
               // Rows are scanned from one row behind the ball toward the field edge in the y
               // direction, because that row's segment ends on the ball's own row boundary.
               float yc2 = (int)posBall.y;
               if (dy < 0)
               {
                   yc2++;
               }
               else if (dy > 0)
               {
                  yc2--;
               }
               // xc is the wall line itself: xw plus or minus wallw restores the column boundary.
               if (cd == WALL_RIGHT)
               {
                  xc = xw + collData.wallw;
               }
               else
               {
                  xc = xw - collData.wallw;
               }
               collData.tx = FLT_MAX;
               while ((dy > 0 && yc2 < fieldY) || (dy < 0 && yc2 >= 0))
               {
                  // Each walled segment contributes its two end points, (xc, yc2) and (xc, yc2 +
                  // 1); the earliest contact over all segments is kept.
                  if (isInField(xw, yc2) && hasWall(xw, yc2, cd))
                  {
                     id    = checkCollisionEdge(xc, yc2, false, tm, cent);
                     tmin  = tm[0];
                     if (id != REF_NON && collData.tx > tm[0])
                     {
                        collData.refx = id;
                        collData.tx   = tmin;
                        collData.xwx  = posBall.x + collData.tx * collData.dx;
                        collData.xwy  = posBall.y + collData.tx * collData.dy;
                        // The normal points from the wall end to the ball centre and is not unit
                        // length; collisionX normalises it.
                        collData.nx.x = posBall.x - cent.x;
                        collData.nx.y = posBall.y - cent.y;
                     }
                  }
                  yc2 += dy;
               }
               if (collData.refx != REF_NON)
               {
                  break loop;
               }
            }
            if (dx == 0)
            {
               break;
            }
            xw += dx;
         }
         collData.tx   = (collData.xt - posBall.x) / collData.dx;
         collData.refx = REF_NON;
         break loop;
      }

      return collData.refx != REF_NON;
   }

   // Y方向の衝突検出
   boolean checkCollisionY()
   {
      // Mirror of checkCollisionX for horizontal walls, using ty, ywx, ywy, refy and ny.
      float    ty   = 0;
      float    xw   = 0;
      float    yw   = 0;
      int      refy = 0;
      PointF   ny   = new PointF();
      
      // 壁判定
      boolean isCollWall = checkCollisionWallY();

      if (isCollWall)
      {
         ty = collData.ty;
         xw = collData.ywx;
         yw = collData.ywy;
         refy = collData.refy;
         ny.x = collData.ny.x;
         ny.y = collData.ny.y;
      }

      // 辺判定
      boolean isCollEdge = checkCollisionEdgeY();

      if (isCollEdge && isCollWall && ty >= 0 && ty <= collData.ty || !isCollEdge && isCollWall)
      {
         collData.ty   = ty;
         collData.ywx  = xw;
         collData.ywy  = yw;
         collData.refy = refy;
         collData.ny.x = ny.x;
         collData.ny.y = ny.y;
      }

      return isCollWall || isCollEdge;
   }

   // 壁衝突判定
   boolean checkCollisionWallY()
   {
      boolean hit;
      float   dy;
      int     cd;  // Wall Check dir
      float   yw;
      
      collData.refy = REF_NON;
      if (collData.dy > EPS)
      {
         dy = 1;
         cd = WALL_BOTTOM;
         // Same construction as checkCollisionWallX on y: from y = 4.5 moving down with the same
         // radii, yw = 5 - 0.3125 = 4.6875.
         yw = ((int)posBall.y + 1) - (collData.brad + collData.wallw);
      }
      else if (collData.dy < -EPS)
      {
         dy = -1;
         cd = WALL_TOP;
         yw = ((int)posBall.y + 0) + (collData.brad + collData.wallw);
      }
      else
      {
         return false;
      }
      
      hit = true;
      collData.refy = REF_Y;
      
      loop:
      while (true)
      {
         while ((dy > 0 && yw <= collData.yt) || (dy < 0 && yw >= collData.yt))
         {
            collData.ywy = yw;
            collData.ty = (yw - posBall.y) / collData.dy;
            collData.ty = adjustZero(collData.ty);
            
            if (collData.ty < 0)
            {
               if (hasWall(posBall.x, posBall.y, cd))
               {
                  collData.ty = 0;
                  collData.ywx = posBall.x;
                  collData.ny.y = (dy > 0) ? -1 : 1;
                  collData.ny.x = 0;
                  break loop;
               }
               yw += dy;
               continue loop;
            }
            float xw = posBall.x + collData.ty * collData.dx;
            collData.ywx = xw;
            if (isInField(xw, yw))
            {
               if (hasWall(xw, yw, cd))
               {
                  collData.ny.y = (dy > 0) ? -1 : 1;
                  collData.ny.x = 0;
                  break loop;
               }
               yw += dy;
               continue loop;
            }
            break;
         }
         collData.ty   = (collData.yt - posBall.y) / collData.dy;
         collData.refy = REF_NON;
         hit = false;
         break loop;
      }

      return hit;
   }

   // 辺・角衝突判定
   boolean checkCollisionEdgeY()
   {
      // Mirror of checkCollisionEdgeX for the ends of horizontal walls, whose segments run from
      // (xc2, yc) to (xc2 + 1, yc).
      float   dx;
      float   dy;
      int     cd;  // Wall Check dir
      int     id;  // Edge id
      float[] tm = {0};
      float   tmin;
      float   yw;
      float   yc;

      PointF  cent = new PointF();
      
      collData.refy = REF_NON;
      if (collData.dy > EPS)
      {
         dy = 1;
         cd = WALL_BOTTOM;
         yw = ((int)posBall.y + 1) - collData.wallw;
      }
      else if (collData.dy < -EPS)
      {
         dy = -1;
         cd = WALL_TOP;
         yw = ((int)posBall.y + 0) + collData.wallw;
      }
      else
      {
         dy = 0;
         if (posBall.y % 1 >= 0.5)
         {
            cd = WALL_BOTTOM;
            yw = ((int)posBall.y + 1) - collData.wallw;
         }
         else
         {
            cd = WALL_TOP;
            yw = ((int)posBall.y + 0) + collData.wallw;
         }
      }
      
      if (collData.dx > EPS)
      {
         dx = 1;
      }
      else if (collData.dx < -EPS)
      {
         dx = -1;
      }
      else
      {
         dx = 1;   // 検索出来ないので重ならないが値が入っていないといけ無い
      }

      collData.refy = REF_NON;
      
      loop:
      while (true)
      {
         while ((dy > 0 && yw - collData.brad <= collData.yt || dy < 0 && yw + collData.brad >= collData.yt || dy == 0))
         {
            if (dx != 0)
            {
               float xc2 = (int)posBall.x;
               if (dx < 0)
               {
                  xc2++;
               }
               else if (dx > 0)
               {
                  xc2--;
               }
               if (cd == WALL_BOTTOM)
               {
                  yc = yw + collData.wallw;
               }
               else
               {
                  yc = yw - collData.wallw;
               }
               collData.ty = FLT_MAX;
               while ((dx > 0 && xc2 < fieldX) || (dx < 0 && xc2 >= 0))
               {
                  if (isInField(xc2, yw) && hasWall(xc2, yw, cd))
                  {
                     id    = checkCollisionEdge(xc2, yc, true, tm, cent);
                     tmin  = tm[0];
                     if (id != REF_NON && collData.ty > tm[0])
                     {
                        collData.refy = id;
                        collData.ty   = tmin;
                        collData.ywx  = posBall.x + collData.ty * collData.dx;
                        collData.ywy  = posBall.y + collData.ty * collData.dy;
                        collData.ny.x = posBall.x - cent.x;
                        collData.ny.y = posBall.y - cent.y;
                     }
                  }
                  xc2 += dx;
               }
               if (collData.refy != REF_NON)
               {
                  break loop;
               }
            }
            if (dy == 0)
            {
               break;
            }
            yw += dy;
         }
         collData.ty   = (collData.yt - posBall.y) / collData.dy;
         collData.refy = REF_NON;
         break loop;
      }

      return collData.refy != REF_NON;
   }

   // ボールと辺の衝突判定
   int checkCollisionEdge(float x, float y, boolean isX, float[] tm, PointF cent)
   {
      // Picks the end point with the smaller |t| and classifies it: no contact when t > 1 (beyond
      // this step) or t < -1.5, REF_INSIDE for -1.5 <= t < 0, REF_CIRCLE for 0 <= t <= 1. The ids
      // 1 and 2 only mark that a candidate was found.
      int   id = REF_NON;
      float tmin = FLT_MAX;
      float t;
      
      t = getCollisionTime(x, y);
      
      // getCollisionTime returns FLT_MAX for no contact, and FLT_MAX > FLT_MAX is false, so id
      // stays REF_NON then.
      if (tmin > Math.abs(t)){tmin = t;cent.x=x;cent.y=y;id = 1;}
      
      if (isX)
      {
         x++;
      }
      else
      {
         y++;
      }

      t = getCollisionTime(x, y);
      
      if (tmin > Math.abs(t)){tmin = t;cent.x=x;cent.y=y;id = 2;}
      
      tm[0] = tmin;

      if (id == REF_NON || tm[0] > 1.0 || tm[0] < -1.5)
      {
         id = REF_NON;
      }
      else if (tm[0] < 0)
      {
         id = REF_INSIDE;
      }
      else
      {
         id = REF_CIRCLE;
      }

      return id;
   }
   
   // ボールと辺の衝突判定・・・２次方程式を解く
   float getCollisionTime(float xw, float yw)
   {
      double   t;
      double[] a  = {0, 0, 0};
      double[] re = {0, 0};
      // Solves |P + t*D - C|^2 = R^2 for t, with P the ball centre, D the step, C the wall end and
      // R = brad + wallw: a = D.D, b = 2 D.(P - C), c = |P - C|^2 - R^2.
      double   dx = posBall.x - xw;
      double   dy = posBall.y - yw;
 
      // Example: P = (0, 0), D = (1, 0), C = (1, 0), R = 0.3125 gives a = 1, b = -2, c = 0.902,
      // roots 0.6875 and 1.3125, and 0.6875 is returned.
      a[0] =     collData.dx * collData.dx + collData.dy * collData.dy;
      a[1] = 2 * collData.dx * dx + collData.dy * dy * 2;
      a[2] = dx * dx + dy * dy - (collData.brad + collData.wallw) * (collData.brad + collData.wallw);
      // A zero step gives a = b = 0, for which quadr returns -1 and leaves re at 0, so the
      // two-root branch below yields t = 0.
      int r = quadr(a, re, new double[]{0, 0});

      if (r == 0)
      {
         t = FLT_MAX;
      }
      else if (r == 1)
      {
         if (Math.abs(re[0]) < EPS)
         {
            t = 0;
         }
         else
         {
            t = re[0];
            if (t < 0)
            {
               t = FLT_MAX;
            }
         }
      }
      else
      {
         if (re[0] > re[1])
         {
            t = re[0];
            re[0] = re[1];
            re[1] = t;
         }
         re[0] = adjustZero(re[0]);
         re[1] = adjustZero(re[1]);

         // Both roots negative: the overlap lies behind, so no contact ahead. Smaller root
         // non-negative: that is the entry time. Otherwise the ball already overlaps and the root
         // nearer zero is returned even when negative, which checkCollisionEdge reports as
         // REF_INSIDE.
         if (re[1] < 0)
         {
            t = FLT_MAX;
         }
         else if (re[0] >= 0)
         {
            t = re[0];
         }
         else
         {
            if (Math.abs(re[0]) < Math.abs(re[1]))
            {
               t = re[0];
            }
            else
            {
               t = re[1];
            }
         }
      }

      return (float)t;
   }

   // 衝突無し
   boolean noCollision()
   {
      // Free flight: take the target, add one frame of acceleration to velocity and end the frame.
      posBall.x = collData.xt;
      posBall.y = collData.yt;
      velBall.x += accBall.x;
      velBall.y += accBall.y;
      collData.restTime = 0;

      return true;
   }

   // X方向の衝突処理
   boolean collisionX()
   {
      float nx,ny,ex,ey,rx,ry;
      float t,n,k;

      // t is the contact fraction of the step; the normal is made unit length so the reflection
      // below is a true mirror.
      t  = collData.tx;
      nx = collData.nx.x;
      ny = collData.nx.y;

      n  = (float)Math.sqrt(nx * nx + ny * ny);
      nx /= n;
      ny /= n;

      // The ball moves to the contact point; for REF_INSIDE t is negative, so this backs the ball
      // out along its path.
      posBall.x = collData.xwx;
      posBall.y = collData.xwy;

      ex = collData.dx;
      ey = collData.dy;
      n  = (float)Math.sqrt(ex * ex + ey * ey);
      ex /= n;
      ey /= n;
      // k <= 0 means the motion points into the surface, and r = e - k n is the mirrored
      // direction. Example: e = (1, 0), n = (-1, 0) gives k = -2 and r = (-1, 0).
      k  = 2 * (ex * nx + ey * ny);
      rx = ex - k * nx;
      ry = ey - k * ny;

      // 正反射速度成分チェック
      if (k <= 0)
      {
         switch (collData.refx)
         {
         case REF_CIRCLE:  // Round
            // n now holds the step length, so a rounded contact sets the speed to the step length
            // along r, halved when contact comes after 10% of the step.
            if (t > 0.1)
            {
               n = 0.5f * n;
            }
            velBall.x = n * rx;
            velBall.y = n * ry;
            break;
         case REF_X:  // Wall X
            // Flat face: x speed reverses at half size, e.g. 0.04 becomes -0.02, and y gains the
            // acceleration for the part of the step before contact.
            velBall.x *= -ELASTICITY;
            velBall.y += accBall.y * t;
            break;
         case REF_Y:
            velBall.x += accBall.x * t;
            velBall.y *= -ELASTICITY;
            break;
         case REF_INSIDE:
            // Overlap: velocity becomes the attempted step, and the false return below makes
            // moveBall run again from the backed-out position.
            velBall.x = collData.dx;
            velBall.y = collData.dy;
            break;
         }
      }
      else
      {
         if (t == 0 && (collData.refx == REF_YX || collData.refx == REF_NEGYX))
         {
            posBall.x = collData.xt;
            posBall.y = collData.yt;
         }
      }
      
      if (Math.abs(velBall.x) < VEL_EPS){velBall.x = 0;}
      if (Math.abs(velBall.y) < VEL_EPS){velBall.y = 0;}

      // Positive t uses up that part of the frame.
      if (t > 0)
      {
         collData.restTime -= t;
      }
      else if (t == 0)
      {
         // Contact at t = 0 ends the frame. When x velocity is zero or y is still moving, the ball
         // slides along the wall to its y target, or to the y contact when y also hits a wall.
         if (velBall.x == 0 || velBall.y != 0)
         {
            posBall.y = (collData.refy == REF_NON) ? collData.yt : collData.ywy;
         }
         collData.restTime = 0;
      }

      return collData.refx != REF_INSIDE;
   }

   // Y方向の衝突処理
   boolean collisionY()
   {
      float nx,ny,ex,ey,rx,ry;
      float t,n,k;

      // Mirror of collisionX using the Y contact fields, with the same switch cases.
      t = collData.ty;
      nx = collData.ny.x;
      ny = collData.ny.y;

      n = (float)Math.sqrt(nx * nx + ny * ny);
      nx /= n;
      ny /= n;

      posBall.x = collData.ywx;
      posBall.y = collData.ywy;

      ex = collData.dx;
      ey = collData.dy;

      n = (float)Math.sqrt(ex * ex + ey * ey);
      ex /= n;
      ey /= n;
      k = 2 * (ex * nx + ey * ny);
      rx = ex - k * nx;
      ry = ey - k * ny;

      // 正反射速度成分チェック
      if (k <= 0)
      {
         switch (collData.refy)
         {
         case REF_CIRCLE:  // Round
            if (t > 0.1)
            {
               n = 0.5f * n;
            }
            velBall.x = n * rx;
            velBall.y = n * ry;
            break;
         case REF_X:  // Wall X
            velBall.x *= -ELASTICITY;
            velBall.y += accBall.y * t;
            break;
         case REF_Y:
            velBall.x += accBall.x * t;
            velBall.y *= -ELASTICITY;
            break;
         case REF_INSIDE:
            velBall.x = collData.dx;
            velBall.y = collData.dy;
            break;
         }
      }
      else
      {
         if (t == 0 && (collData.refy == REF_YX || collData.refy == REF_NEGYX))
         {
            posBall.x = collData.xt;
            posBall.y = collData.yt;
         }
      }
      
      if (Math.abs(velBall.x) < VEL_EPS)
      {
         velBall.x = 0;
      }
      if (Math.abs(velBall.y) < VEL_EPS)
      {
         velBall.y = 0;
      }

      if (t > 0)
      {
         collData.restTime -= t;
      }
      else if (t == 0)
      {
         // Contact at t = 0 ends the frame. When y velocity is zero or x is still moving, the ball
         // slides along the wall to its x target, or to the x contact when x also hits a wall.
         if (velBall.y == 0 || velBall.x != 0)
         {
            posBall.x = (collData.refx == REF_NON) ? collData.xt : collData.xwx;
         }
         collData.restTime = 0;
      }

      return collData.refy != REF_INSIDE;
   }

   // X,Y同時衝突
   boolean collisionXY()
   {
      float t;

      // Both axes hit at about the same time. With t > 0 each axis moves to its own contact (tx*dx
      // and ty*dy), then both speeds reverse at half size.
      t = Math.min(Math.abs(collData.ty), Math.abs(collData.tx));
      if (t > 0)
      {
          posBall.x += collData.tx * collData.dx;
          posBall.y += collData.ty * collData.dy;
      }
      else if (t == 0)
      {
         // At t == 0, when one axis is a flat face and the other a wall end (kind above REF_Y),
         // the flat face is handled alone; two wall ends go to collisionX; other pairs fall
         // through to the double reversal.
         if (collData.refx == REF_X && collData.refy > REF_Y)
         {
            return collisionX();
         }
         else if (collData.refy == REF_Y && collData.refx > REF_Y)
         {
            return collisionY();
         }
         else if (collData.refx > REF_Y && collData.refy > REF_Y)
         {
            return collisionX();
         }
      }

      velBall.x *= -ELASTICITY;
      velBall.y *= -ELASTICITY;

      if (Math.abs(velBall.x) < VEL_EPS)
      {
         velBall.x = 0;
      }
      if (Math.abs(velBall.y) < VEL_EPS)
      {
         velBall.y = 0;
      }

      // A contact time under VEL_EPS ends the frame; otherwise t is subtracted from restTime.
      if (t < VEL_EPS)
      {
         collData.restTime = 0;
      }
      else
      {
         collData.restTime -= t;
      }

      return true;
   }

   /**
    * ゴール判定
    */
   private boolean checkGoal()
   {
      // Example: ballRad / blockSize = 0.25 gives btol = 0.5 - 0.225 = 0.275, so the ball centre
      // must lie within 0.275 of the goal centre on both axes.
      float  btol = 0.5f - (((float)ballRad / blockSize) * 0.9f);
      RectF rect = new RectF(posGoal.x - btol, posGoal.y - btol, posGoal.x + btol, posGoal.y + btol);
      return rect.contains(posBall.x, posBall.y);
   }
 
   /**
    * フィールド座標からスクリーン座標変換
    */
   private PointF convPosToSc(PointF pos)
   {
      // Example: blockSize 108, ofsX 0, ofsY 150 map field (0.5, 0.5) to pixel (54, 204).
      return new PointF(pos.x * blockSize + ofsX, pos.y * blockSize + ofsY);
   }

   /**
    * 描画
    */
   private void draw()
   {
      // lockCanvas returns null while the surface is not ready, so the frame is skipped then.
      Canvas canvas = surfaceHolder.lockCanvas();
      if (canvas != null)
      {
         // Clearing to transparent each frame lets whatever lies beneath the top-ordered surface
         // show through.
         canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
         drawGoal(canvas);
         drawField(canvas);
         drawBall(canvas);
         surfaceHolder.unlockCanvasAndPost(canvas) ;
      }
   }

   // ゴール描画
   private void drawGoal(Canvas canvas)
   {
      // The goal fills its whole cell, a blockSize square around its centre.
      paint.setColor(getResources().getColor(R.color.goal));
      paint.setStyle(Paint.Style.FILL);
      PointF pos = convPosToSc(posGoal);
      canvas.drawRect(pos.x - blockSize/2, pos.y - blockSize/2, pos.x + blockSize/2, pos.y + blockSize/2, paint);
   }
   
   // フィールド描画
   private void drawField(Canvas canvas)
   {
      paint.setColor(getResources().getColor(R.color.border));
      paint.setStrokeWidth(WALL_WIDTH * scale);
      paint.setStyle(Paint.Style.STROKE);
      Paint.Cap oldCap = paint.getStrokeCap();
      paint.setStrokeCap(Paint.Cap.ROUND);

      // Includes margin row 0 and column 0, whose bits are 0, so they draw the top and left
      // border; each inner cell draws its bottom and right side when closed. Round caps give the
      // wall ends that the collision code treats as circles.
      for (int i = 0; i <= fieldX; i++)
      {
         for (int j = 0; j <= fieldY; j++)
         {
            if ((i > 0) && ((field[i][j] & WALL_BOTTOM) == 0))
            {
               // Bottom side of the column from x = i-1 to i, at y = j.
               canvas.drawLine(ofsX + (i - 1) * blockSize, ofsY + j * blockSize, ofsX + i * blockSize, ofsY + j * blockSize, paint);
            }
            if ((j > 0) && ((field[i][j] & WALL_RIGHT) == 0))
            {
               canvas.drawLine(ofsX + i * blockSize, ofsY + (j - 1) * blockSize, ofsX + i * blockSize, ofsY + j * blockSize, paint);
            }
         }
      }
      paint.setStrokeCap(oldCap);
   }

   // ボール描画
   private void drawBall(Canvas canvas)
   {
      // The drawable spans 0..2*ballRad, so translating by centre minus radius centres it on the
      // ball.
      canvas.save();
      PointF pos = convPosToSc(posBall);
      canvas.translate(pos.x - ballRad, pos.y - ballRad);
      ballShape.draw(canvas);
      canvas.restore();
   }

   /****************
    * 迷路生成
    ****************/
   // 迷路初期化
   private void initMaze()
   {
      // Clears field and work including margins, then gives each outermost cell the reduction
      // makeMaze applies when its neighbour beyond the border is visited (8 above, 1 below, 2
      // left, 4 right), so the walk never leaves the field.
      int i, j;
      // マージン付きで初期化
      for (i = 0; i <= fieldX + 1; i++)
      {
         for (j = 0; j <= fieldY + 1; j++)
         {
            field[i][j] = work[i][j] = 0;
         }
      }
      // 最外壁生成
      for (i = 1; i <= fieldX; i++)
      {
         work[i][1] -= 8;
         work[i][fieldY]--;
      }
      for (j = 1; j <= fieldY; j++)
      {
         work[1][j] -= 2;
         work[fieldX][j] -= 4;
      }
   }
   /**
    * Each make* opens the passage on both sides of the shared edge, keeping the two cells
    * consistent, and returns the neighbour's coordinate to move the walk there.
    */
   private int makeDown(int i, int j)
   {
      field[i][j]   |= WALL_BOTTOM;
      field[i][j+1] |= WALL_TOP;
      return j + 1;
   }
   private int makeLeft(int i, int j)
   {
      field[i][j]   |= WALL_LEFT;
      field[i-1][j] |= WALL_RIGHT;
      return i - 1;
   }
   private int makeRight(int i, int j)
   {
      field[i][j]   |= WALL_RIGHT;
      field[i+1][j] |= WALL_LEFT;
      return i + 1;
   }
   private int makeUp(int i, int j)
   {
      field[i][j]   |= WALL_TOP;
      field[i][j-1] |= WALL_BOTTOM;
      return j - 1;
   }
   // 迷路作成
   private void makeMaze()
   {
      // 初期化
      initMaze();
      // スタート位置選定
      int i = 1;                                            // i:X座標
      // The walk starts at a random row of the first column.
      int j = (int)(Math.random() * fieldY) + 1;            // j:Y座標;
      int c = 0;                                            // 訪問点カウンタ
      // cmax is the total cell count; the maze is finished when a dead end is reached with c equal
      // to it.
      int cmax = (fieldY) * (fieldX);
      boolean carve = true;
      while (true)
      {
         // 訪問点とマージンの壁をマーク
         if (carve)
         {
            // After the += 16 a visited cell holds 1 plus flags for neighbours still unvisited (8
            // up, 4 right, 2 left, 1 down), since each visit subtracts its flag from the four
            // cells around it; unvisited cells stay at 0 or below.
            c++;
            work[i][j]   += 16;
            work[i][j+1] -= 8;    // Down
            work[i-1][j] -= 4;    // Left
            work[i+1][j] -= 2;    // Right
            work[i][j-1] -= 1;    // Up
         }
         // 移動方向選定
         int dir = (int)(Math.random() * dirTable[work[i][j]]);
         // The branches below map each value to moves toward its unvisited neighbours; value 1 (hi
         // 0, lo 1) is a dead end. Example: 6 = 1 + 4 + 1 chooses right or down.
         int hi = work[i][j] / 4;
         int lo = work[i][j] % 4;
         carve = true;
         if (hi == 0)
         {
            if (lo == 1)
            {
               // Dead end with every cell visited: ball goes to a random column centre in the top
               // row and goal to one in the bottom row, both at rest.
               if (c == cmax)
               {
                  // 初期位置
                  posBall.x = (float)(Math.floor(Math.random() * fieldX) + 0.5);
                  posBall.y = 0.5f;
                  
                  // ゴール位置
                  posGoal.x = (float)(Math.floor(Math.random() * fieldX) + 0.5);
                  posGoal.y = fieldY - 0.5f;
                  
                  // 速度・加速度
                  velBall.x = velBall.y = 0;
                  accBall.x = accBall.y = 0;
                  return;
               }
               // 次の開始位置検索
               done:
               while (carve)
               {
                  // Hunt step: scans for a visited cell that still has an unvisited neighbour
                  // (work > 1), accepting each with probability 3/4 and rescanning from the start
                  // if none is taken; carve = false keeps that already counted cell from being
                  // counted again.
                  for (i = 1; i <= fieldX; i++)
                  {
                     for (j = 1; j <= fieldY; j++)
                     {
                        if (work[i][j] > 1 && (int)(Math.random() * 4) != 0)
                        {
                           carve = false;
                           break done;
                        }
                     }
                  }
               }
            }
            else
            {
               if (lo == 2)
               {
                  j = makeDown(i, j);
               }
               else
               {
                  i = makeLeft(i, j);
               }
            }
         }
         else
         {
            if (hi == 1)
            {
               if (lo == 0)
               {
                  if (dir == 0)
                  {
                     j = makeDown(i, j);
                  }
                  else // Left
                  {
                     i = makeLeft(i, j);
                  }
               }
               else if (lo == 1)
               {
                  i = makeRight(i, j);
               }
               else if (lo == 2)
               {
                  if (dir == 0)
                  {
                     j = makeDown(i, j);
                  }
                  else
                  {
                     i = makeRight(i, j);
                  }
               }
               else  // lo==3
               {
                  if (dir == 0)
                  {
                     i = makeLeft(i, j);
                  }
                  else
                  {
                     i = makeRight(i, j);
                  }
               }
            }
            else
            {
               if (hi == 2)
               {
                  if (lo == 0)
                  {
                     if (dir == 0)
                     {
                        j = makeDown(i, j);
                     }
                     else if (dir == 1)
                     {
                        i = makeLeft(i, j);
                     }
                     else
                     {
                        i = makeRight(i, j);
                     }
                  }
                  else if (lo == 1)
                  {
                     j = makeUp(i, j);
                  }
                  else if (lo == 2)
                  {
                     if (dir == 0)
                     {
                        j = makeDown(i, j);
                     }
                     else
                     {
                        j = makeUp(i, j);
                     }
                  }
                  else
                  {
                     if (dir == 0)
                     {
                        i = makeLeft(i, j);
                     }
                     else
                     {
                        j = makeUp(i, j);
                     }
                  }
               }
               else
               {
                  if (lo == 0)
                  {
                     if (dir == 0)
                     {
                        j = makeDown(i, j);
                     }
                     else if (dir == 1)
                     {
                        i = makeLeft(i, j);
                     }
                     else
                     {
                        j = makeUp(i, j);
                     }
                  }
                  else if (lo == 1)
                  {
                     if (dir == 0)
                     {
                        i = makeRight(i, j);
                     }
                     else
                     {
                        j = makeUp(i, j);
                     }
                  }
                  else if (lo == 2)
                  {
                     if (dir == 0)
                     {
                        j = makeDown(i, j);
                     }
                     else if (dir == 1)
                     {
                        i = makeRight(i, j);
                     }
                     else
                     {
                        j = makeUp(i, j);
                     }
                  }
                  else
                  {
                     if (dir == 0)
                     {
                        i = makeLeft(i, j);
                     }
                     else if (dir == 1)
                     {
                        i = makeRight(i, j);
                     }
                     else
                     {
                        j = makeUp(i, j);
                     }
                  }
               }
            }
         }
      }
   }
   
   public void makeBall()
   {
      // ボール
      OvalShape ballOval = new OvalShape();
      // The oval is sized to the ball diameter; drawBall positions it.
      ballOval.resize(ballRad * 2, ballRad * 2);
      ballShape = new ShapeDrawable(ballOval);
      
      int col = this.getResources().getColor(R.color.ball);
      int r = Color.red(col);
      int g = Color.green(col);
      int b = Color.blue(col);
      // col2 is a third of the ball colour and is taken before the near-black check, so a
      // near-black ball shades from gray to its own dark colour. The gradient centre sits at the
      // upper-left quarter point with radius 2*ballRad.
      int col2 = Color.rgb(r/3, g/3, b/3);
      if (r + g + b < 16)
      {
         col = Color.GRAY;
      }

      RadialGradient gradient = new RadialGradient(ballRad / 2, ballRad / 2, ballRad * 2, col, col2, Shader.TileMode.CLAMP);
      Paint ballShapePaint = ballShape.getPaint();
      ballShapePaint.setShader(gradient);
   }

   public void saveGame()
   {
      // Copies the whole array, margins included.
      for (int i = 0; i < MAX_X2; i++)
      {
         for (int j = 0; j < MAX_Y2; j++)
         {
            savedField[i][j] = field[i][j];
         }
      }
      savedGoal.set(posGoal.x, posGoal.y);
      savedBall.set(posBall.x, posBall.y);
   }
   public void resumeGame()
   {
      for (int i = 0; i < MAX_X2; i++)
      {
         for (int j = 0; j < MAX_Y2; j++)
         {
            field[i][j] = savedField[i][j];
         }
      }
      posGoal.set(savedGoal.x, savedGoal.y);
      posBall.set(savedBall.x, savedBall.y);
      // Restarting clears motion and time so the replay begins at rest from the saved start.
      velBall.x = velBall.y = 0;
      accBall.x = accBall.y = 0;
      timeSpent = 0;
      isGameOver  = false;

      showStatus();
      invalidate();
   }

   // 状態保存
   public void saveInstanceState(Bundle outState)
   {
      outState.putBoolean("isGameOver", isGameOver);
      outState.putInt("timeSpent", timeSpent);
      outState.putParcelable("posGoal", posGoal);
      outState.putParcelable("posBall", posBall);
      outState.putParcelable("savedGoal", savedGoal);
      outState.putParcelable("savedBall", savedBall);
      outState.putParcelable("velBall", velBall);
      outState.putParcelable("accBall", accBall);
      // Each column is stored as its own int array under field0, field1, ..., and
      // restoreInstanceState reads the same keys back.
      for (int i = 0; i < MAX_X2; i++)
      {
         outState.putIntArray("field" + i, field[i]);
      }
      for (int i = 0; i < MAX_X2; i++)
      {
         outState.putIntArray("savedField" + i, savedField[i]);
      }
   }
   // 状態復元
   public void restoreInstanceState(Bundle savedInstanceState)
   {
      isGameOver = savedInstanceState.getBoolean("isGameOver");
      timeSpent  = savedInstanceState.getInt("timeSpent");
      posGoal    = (PointF)savedInstanceState.getParcelable("posGoal");
      posBall    = (PointF)savedInstanceState.getParcelable("posBall");
      savedGoal  = (PointF)savedInstanceState.getParcelable("savedGoal");
      savedBall  = (PointF)savedInstanceState.getParcelable("savedBall");
      velBall    = (PointF)savedInstanceState.getParcelable("velBall");
      accBall    = (PointF)savedInstanceState.getParcelable("accBall");
      for (int i = 0; i < MAX_X2; i++)
      {
         field[i] = savedInstanceState.getIntArray("field" + i);
      }
      for (int i = 0; i < MAX_X2; i++)
      {
         savedField[i] = savedInstanceState.getIntArray("savedField" + i);
      }
   }
   
   /****************
    * スクリーンサイズ関連
    ****************/
   public int getMinFld()
   {
      return MIN_XY;
   }
   public int getMaxFldX()
   {
      return  MAX_X;
   }
   public int getMaxFldY()
   {
      return  MAX_Y;
   }
   public boolean setFieldSize(int fieldX, int fieldY)
   {
      this.fieldX = fieldX;
      this.fieldY = fieldY;
      return checkFieldSize();
   }
   public boolean checkFieldSize()
   {
      boolean isOk = true;
      // Each axis is clamped on its own and any clamp returns false; e.g. setFieldSize(1, 20)
      // leaves 2 by 15 and returns false.
      if (fieldX < MIN_XY)
      {
         fieldX = MIN_XY;
         isOk = false;
      }
      else if (fieldX > MAX_X)
      {
         fieldX = MAX_X;
         isOk = false;
      }
      if (fieldY < MIN_XY)
      {
         fieldY = MIN_XY;
         isOk = false;
      }
      else if (fieldY > MAX_Y)
      {
         fieldY = MAX_Y;
         isOk = false;
      }
      return  isOk;
   }
   private void recalcLayout()
   {
      // Skipped until both sizes are non-zero.
      if (width * height != 0)
      {
         Resources res = getResources();
         float density   = res.getDisplayMetrics().density;
         
         // Example: 1080 x 1920 gives min(2.25, 2.667) = 2.25, blockSize 108, ofsX (1080 - 1080) /
         // 2 = 0 and ofsY (1920 - 1620) / 2 = 150.
         scale = Math.min((float)width / DEFAULT_WIDTH, (float)height / DEFAULT_HEIGHT);
         scale = rfloor(scale, 0.25f);
         blockSize = (int)(DEFAULT_BLOCK_SIZE * scale);
         // Offsets centre the largest field, MAX_X by MAX_Y cells, so smaller fields start at the
         // same top-left corner.
         ofsX = (width  - blockSize * MAX_X) / 2.0f;
         ofsY = (height - blockSize * MAX_Y) / 2.0f;
         scale    = density;
         // Example with density 3 and blockSize 108: ballRad 27, wallw = 9 / 108, about 0.083, and
         // brad = 0.25 in field units.
         ballRad = blockSize / 4;
         goalRad = (int)(blockSize - WALL_WIDTH * scale) / 2;
         collData.wallw = (WALL_WIDTH * scale / 2) / blockSize;
         collData.brad  = (float)ballRad / blockSize;
         makeBall();
      }
   }
   float rfloor(float d, float mod)
   {
      // The small bias keeps a value such as 1.9999999 from flooring to 1.75.
      return (float)(Math.floor((d + 0.00001) / mod) * mod);
   }

   
   /**
    * ２次方程式を解く
    * 
    * 解0:実数解個数
    *   -1  すべての数
    *   0   なし
    *   1   実数解一個
    *   2   実数解二個
    * 解1:第一次
    * 解2:第二次
    * 解虚数部:
    */
   public  int quadr(double[] coef, double[] zs, double[] as)
   {
      double p, q;
      double d;
      double m=1e-8;

      int sol = 2;
      // With a = 0 the equation is linear when b != 0; with b also 0 it returns -1 and leaves zs
      // and as untouched.
      if (coef[0] == 0)
      {
         if (coef[1] == 0)
         {
            sol = -1;
         }
         else
         {
            zs[0] = -coef[2] / coef[1];
            zs[1] =  0;
            as[0] =  as[1] = 0;
            sol = 1;
         }
      }  
      else
      {
         // With p = -b/(2a) and q = c/a, the first root p + sign(p)*sqrt(p^2 - q) avoids
         // cancellation and the second comes from the product of roots, q / root1.
         p = -coef[1] * 0.5 / coef[0];
         q = coef[2] / coef[0];
         d = p * p - q;
         if (d >= 0)
         {
            d = Math.sqrt(d);
            if (p < 0)
            {
               d = -d;
            }
            zs[0] = p + d;
            if (zs[0] == 0)
            {
               zs[1] = -q - zs[0];
            }
            else
            {
               zs[1] = q / zs[0];
            }
            as[0] = as[1] = 0;
            // d has been square-rooted here, so d*d is the discriminant; below 1e-8 the roots
            // count as one.
            if (Math.abs(d*d) < m)
            {
               sol = 1;
            }
         }
         else  // 複素共役
         {
            // Complex pair: real part p in both zs entries, imaginary parts in as; when |p^2 - q|
            // is below 1e-4 it still reports one root at p.
            as[0] = Math.sqrt(-d);
            as[1] = -as[0];
            zs[0] = zs[1] = p;
            sol = 0;
            if (Math.abs(d*d) < m)
            {
               sol = 1;
            }
         }
      }
      return sol;
   }

   // 音の初期化
   private void initSound(Context context)
   {
      if (soundPool == null)
      {
         // The pool plays one stream at a time. surfaceCreated loads it again after
         // surfaceDestroyed has released it.
         soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
         soundBuzzer2= soundPool.load(context, R.raw.buzzer2, 0);
         soundPinpon = soundPool.load(context, R.raw.pinpon, 0);
         soundPo = soundPool.load(context, R.raw.po, 0);
      }
      // Maps the public SOUND_* indices to the loaded pool ids.
      soundId[SOUND_ERROR] = soundBuzzer2;
      soundId[SOUND_COMPLETE] = soundPinpon;
      soundId[SOUND_GET] = soundPo;
   }
   
   public void playSound(final int soundNo)
   {
      // Does nothing while the pool is released.
      if (soundPool != null)
      {
         // Full volume on both channels, priority 0, no loop, normal rate.
         soundPool.play(soundId[soundNo], 1.0f, 1.0f, 0, 0, 1.0f);
      }
   }

   // 衝突情報
   private class CollData
   {
      /**
       * Both in field units; their sum is the distance from a wall line or wall end at which the
       * ball centre makes contact.
       */
      float brad;      // ボール半径
      float wallw;     // 壁半厚み
      float dx;        // ボール移動距離
      float dy;
      float xt;        // ボール移動先
      float yt;
      /**
       * Contact time as a fraction of the step; negative for an overlap found by a wall-end check.
       */
      float tx;        // X方向衝突時間
      float ty;
      float xwx;       // X方向衝突時点
      float xwy;
      float ywx;       // Y方向衝突時点
      float ywy;
      PointF nx = new PointF();     // 衝突点法線方向（大きさは１以下）
      PointF ny = new PointF();     // X方向、Y方向
      int refx;        // 衝突タイプ
      int refy;
      /**
       * Share of the current frame still to simulate, from 1 down to 0.
       */
      float restTime;
   }
   
   // ＵＩイベント
   public class EventData
   {
      /**
       * Set to 1 by onTouchEvent; processEvent does not read it.
       */
      public int id;
      public float x;
      public float y;
   
      public EventData(int id, float x, float y)
      {
         this.id = id;
         this.x  = x;
         this.y  = y;
      }
   }
}
