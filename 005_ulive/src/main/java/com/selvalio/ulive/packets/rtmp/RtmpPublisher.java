package com.selvalio.ulive.packets.rtmp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.selvalio.ulive.base.RateMeter;
import com.selvalio.ulive.base.SlidingCounter;
import com.selvalio.ulive.base.TaskDispatcher;
import com.selvalio.ulive.common.Logger;

/**
 * Rtmp 消息发布控制器
 *
 */
public final class RtmpPublisher {

  public HandlerThread workThread;
  public WorkHandler workHandler;
  private static boolean debugEnabled = false;
  public final Object lock = new Object();

  /** 获取当前连接的ip */
  public final String getIpAddress() {
    String result = null;
    synchronized (lock) {
      if (workHandler != null) result = workHandler.ipAddress;
    }
    return result;
  }

  /** 获取平均码率 */
  public final float getBitrate() {
    float bitrate = 0.f;
    synchronized (lock) {
      if (workHandler != null) bitrate = workHandler.rateMeter.getRate();
    }
    return bitrate;
  }

  /** 获取当前队列的剩余空间 */
  public final float getFreeRatio() {
    float result = 0.f;
    synchronized (lock) {
      if (workHandler != null) result = workHandler.getFreeRatio();
    }
    return result;
  }

  /** 连接发布地址 */
  public final void connect(final String url, final String key) {
    synchronized (lock) {
      if (workHandler != null) {
        workHandler.removeMessages(1);
        // 清空待发送的数据
        synchronized (workHandler.queueLock) {
          workHandler.removeMessages(2);
          workHandler.queuedCount = 0;
        }
        workHandler.sendMessage(workHandler.obtainMessage(1, new String[] {url, key}));
      }
    }
  }

  /** 停止发布 */
  public final void stop() {
    synchronized (lock) {
      if (workHandler != null) {
        workHandler.removeMessages(3);
        // 清空待发送的数据
        synchronized (workHandler.queueLock) {
          workHandler.removeMessages(2);
          workHandler.queuedCount = 0;
        }
        workHandler.sendEmptyMessage(3);
      }
    }
  }

  /** 获取当前的总码率 */
  public final int getTotalBitrate() {
    int result = 0;
    synchronized (lock) {
      if (workHandler != null) {
        result = workHandler.videoStats.sum() + workHandler.audioStats.sum();
      }
    }
    return result;
  }

  /*核心消息处理器*/
  public static final class WorkHandler extends Handler {

    private int writeFailCount;
    final Object listenerLock;
    private final Object statsLock = new Object();
    PublishListener listener;
    private int state;
    private long handle;
    int maxQueueLength;
    int queuedCount = 0;
    final Object queueLock = new Object();
    private HeaderProvider headerProvider;
    String ipAddress = null;
    SlidingCounter videoStats, audioStats;
    RateMeter rateMeter;
    boolean dropPFrames = false;
    long lastDropReportTime;

    /**
     * Runs on the handler's looper, so open, write and close calls happen in message order on one
     * thread. Listener callbacks are posted through TaskDispatcher rather than called here.
     */
    @Override public final void handleMessage(Message msg) {
      switch (msg.what) {
        case 1: // connect
          // Ignored while connected, so reconnecting needs a close first.
          if (state != PublishState.STATE_CONNECTED) {
            rateMeter.count = 0;
            rateMeter.rate = 0.0F;
            rateMeter.lastTime = 0L;
            final String[] params = (String[]) msg.obj;
            Logger.d("RtmpPublisher",
                "lifecycle->LibrtmpClient->RtmpPublisher-WorkHandler->tid=" + Thread.currentThread()
                    .getId());
            handle = LibrtmpClient.open(params[0], params[1], true);
            // A zero handle means open failed. The listener gets 1 on failure and 0 on success.
            final int failed = (handle == 0) ? 1 : 0;
            if (failed == 0) {
              ipAddress = LibrtmpClient.getIpAddress(handle);
            }
            synchronized (listenerLock) {
              if (listener != null) {
                TaskDispatcher.getInstance().post(new Runnable() {
                  @Override public final void run() {
                    listener.onConnect(failed);
                  }
                });
              }
            }

            // The header is written before any queued packet is handled. Its result is only
            // logged, and the state becomes connected either way.
            if (handle != 0) {
              final byte[] header = headerProvider.getHeader();
              final int isPrepareSuccessed =
                  LibrtmpClient.write(handle, header, header.length, 18, 0);
              Logger.d("RtmpPublisher",
                  "lifecycle->LibrtmpClient->isPrepareSuccessed = " + isPrepareSuccessed);
              state = PublishState.STATE_CONNECTED;
            }
          }
          break;
        case 2: // send packet
          // The count drops before the state check, so a packet discarded while not connected
          // still frees its slot.
          synchronized (queueLock) {
            queuedCount--;
          }
          if (state != PublishState.STATE_CONNECTED) break;
          final RtmpPacket packet = (RtmpPacket) msg.obj;
          // Below two thirds of maxQueueLength (e.g. 30 gives 20 by integer division), a droppable
          // type 9 packet is still skipped while dropPFrames is set. The first key frame clears
          // the flag and is sent.
          if (queuedCount < maxQueueLength * 2 / 3) {
            if (packet.droppable && packet.type == 9 && dropPFrames) {
              if (packet.isKeyFrame()) {
                dropPFrames = false;
                if (debugEnabled) {
                  Logger.log("RtmpPublisher", "lifecycle->rtmp->drop->as ended video frame is i frame.");
                }
              } else {
                if (debugEnabled) {
                  Logger.log("RtmpPublisher",
                      "lifecycle->rtmp->drop->as isDropFraming = true, farme is p frame.");
                }
                break;
              }
            }
            if (debugEnabled) {
              Logger.log("RtmpPublisher",
                  "lifecycle->rtmp->queue write msg num = " + queuedCount);
            }
          } else {
            // At or above the threshold, droppable non-key type 9 packets are discarded and
            // dropPFrames is set. Later non-key ones are then skipped until a key frame, even once
            // the queue drains.
            if (packet.type == 9 && packet.droppable && !packet.isKeyFrame()) {
              dropPFrames = true;
              if (debugEnabled) {
                Logger.log("RtmpPublisher",
                    "lifecycle->rtmp->drop->as size >  2/3 frame is p frame.");
              }
              break;
            }
          }

          final int sendCode =
              LibrtmpClient.write(handle, packet.data, packet.data.length, packet.type, packet.timestamp);
          // Only 0 is success. Type 9 sizes go to videoStats and tick the rate meter, and every
          // other type counts as audio.
          if (sendCode == 0) {// write successed
            writeFailCount = 0;
            if (packet.type == 9) {
              videoStats.add(packet.size);
              rateMeter.tick();
            } else {
              audioStats.add(packet.size);
            }
          } else {
            // The failing packet is lost. The task keeps the code, but onWriteError receives none.
            writeFailCount++;
            synchronized (listenerLock) {
              if (listener != null) {
                TaskDispatcher.getInstance().post(new PublishListener.WriteErrorTask(listener, sendCode));
              }
            }
            break;
          }
          break;
        case 3: // close
          // Does nothing when already closed or never opened.
          if (state == PublishState.STATE_CLOSED || handle == 0) break;
          writeFailCount = 0;
          final int closeCode = LibrtmpClient.close(handle);
          ipAddress = null;
          synchronized (listenerLock) {
            if (listener != null) {
              TaskDispatcher.getInstance().post(new Runnable() {
                @Override public final void run() {
                  listener.onClose(closeCode);
                }
              });
            }
          }
          state = PublishState.STATE_CLOSED;
          break;
        default:
          break;
      }
    }

    /** 获取队列中可以使用的空间 */
    public final float getFreeRatio() {
      synchronized (queueLock) {
        // Clamped at 0 because the count can exceed the maximum by one. For example, max 30 with
        // 12 queued gives 0.6.
        float ratio = (float) (maxQueueLength - queuedCount) / maxQueueLength;
        if (ratio <= 0.f) ratio = 0.f;
        return ratio;
      }
    }

    public final void enqueue(RtmpPacket packet, int what) {
      synchronized (queueLock) {
        // Accepts while the count is at most the maximum, so up to maxQueueLength + 1 sends can be
        // pending.
        if (queuedCount <= maxQueueLength) {
          sendMessage(obtainMessage(2, what, 0, packet));
          queuedCount++;
        } else {
          // set dropPFrames when overflow
          dropPFrames = true;
          if (packet.type == 9 && debugEnabled) {
            Logger.log("RtmpPublisher",
                "lifecycle->rtmp->drop->as size > max length frame is i frame:" + packet.isKeyFrame());
          }
          final long curTime = System.currentTimeMillis();
          // Drop notices go out at most once per 5000 ms, however many packets overflow.
          if (curTime - lastDropReportTime > 5000L) {
            synchronized (listenerLock) {
              if (listener != null) {
                TaskDispatcher.getInstance().post(new PublishListener.DropNotifyTask(listener));
              }
            }
            lastDropReportTime = curTime;
          }
          if (debugEnabled) {
            Logger.d("RtmpPublisher",
                "lifecycle->rtmp->queue is full, drop frame type = " + what
                    + ", len = "
                    + queuedCount
                    + ", queue max len = "
                    + maxQueueLength);
          }
        }
      }
    }

    private static final class PublishState {
      public static final int STATE_IDLE = 1;
      public static final int STATE_CONNECTED = 2;
      public static final int STATE_CLOSED = 3;
      private static final int[] stateValues = new int[] {
          STATE_IDLE, STATE_CONNECTED, STATE_CLOSED
      };
    }

    public final void setListener(PublishListener listener) {
      synchronized (listenerLock) {
        this.listener = listener;
      }
    }

    public WorkHandler(int maxQueueLength, HeaderProvider headerProvider, Looper looper) {
      super(looper);
      videoStats = new SlidingCounter(3000);
      audioStats = new SlidingCounter(3000);
      rateMeter = new RateMeter();
      writeFailCount = 0;
      listenerLock = new Object();
      handle = 0;
      ipAddress = null;
      this.maxQueueLength = maxQueueLength;
      this.headerProvider = headerProvider;
      state = PublishState.STATE_IDLE;
    }
  }

  public interface PublishListener {

    void onConnect(int code);

    void onWriteError();

    void onClose(int code);

    void onFrameDropped();

    final class WriteErrorTask implements Runnable {
      PublishListener listener;
      int code;

      public WriteErrorTask(PublishListener listener, int code) {
        this.listener = listener;
        this.code = code;
      }

      @Override public final void run() {
        if (this.listener != null) this.listener.onWriteError();
      }
    }

    final class DropNotifyTask implements Runnable {
      PublishListener listener;

      public DropNotifyTask(PublishListener listener) {
        this.listener = listener;
      }

      @Override public final void run() {
        if (this.listener != null) this.listener.onFrameDropped();
      }
    }
  }
}
