/*
 * Uploads events stored in the local database to a server as packets, using a worker thread plus
 * asynchronous acknowledgments. start launches m_runRun. Its preProcess waits for events, decides
 * whether sending is worthwhile, gets an AES key (a stored one, or a new one through a
 * connect-server packet) and queues data packets in PktDispatcher. Replies arrive through
 * onComplete, which routes each one by sequence number to a handler. Sequence numbers come from
 * one static counter. Two static maps, keyed by data sequence, record which database rows each
 * batch holds and which of its segments have been acknowledged. Fully acknowledged batches are
 * deleted from the database; when none remain, a disconnect clears the key and ends the run. init
 * must come before start because it creates the dispatcher and timer.
 */
package com.melrolia.DataCollect;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.melrolia.DataCollect.Cmd.Body.PktBody_ConnectServer;
import com.melrolia.DataCollect.Cmd.Body.PktBody_GetConfig;
import com.melrolia.DataCollect.Cmd.Body.PktBody_SendData;
import com.melrolia.DataCollect.Cmd.ConfigData;
import com.melrolia.DataCollect.Cmd.DBObject;
import com.melrolia.DataCollect.Cmd.Event;
import com.melrolia.DataCollect.Cmd.Packet;
import com.melrolia.DataCollect.Cmd.PktHeader_ACP;
import com.melrolia.DataCollect.Cmd.PktHeader_FPP;
import com.melrolia.DataCollect.Cmd.PropEventEx;
import com.melrolia.DataCollect.Common.Const;
import com.melrolia.DataCollect.Common.Crypt.CryptObject;
import com.melrolia.DataCollect.Common.Crypt.CryptSyn;
import com.melrolia.DataCollect.Common.IComplete;
import com.melrolia.DataCollect.Common.Logger;
import com.melrolia.DataCollect.Common.Util.PktStream;
import com.melrolia.DataCollect.Common.Util.UserData;
import com.melrolia.DataCollect.Thread.JRunnable;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DBLoader implements IComplete
{
	public static final String     TAG              = DBLoader.class.getSimpleName();
	
	/**
	 * Milliseconds preProcess sleeps between checks of an empty database; with RETRY_TIMES at 10
	 * it waits at most about 100 s.
	 */
	public  static final int       WAIT_TIMEOUT     = 10 * 1000;
	public  static final int       RETRY_TIMES      = 10;
	public  static final int       APPKEY_SHIF      = 16;
	public  static final String    APPKEY           = "DataCollect_AppKey";

	private Thread                 m_thdRun         = null;
	private PktDispatcher          m_pktDispatcher  = null;
	private Context                m_hContext       = null;
	private Timer                  m_timerSend      = null;
	/**
	 * Prevents a second run from starting. start sets it; preProcess clears it when nothing is
	 * sent, and the disconnect, disable and termination handlers clear it too.
	 */
	private volatile boolean       m_bRun           = false;
	/**
	 * Rows still waiting for acknowledgment. hdlrSendData decrements it for each deleted row and
	 * disconnects once it reaches zero.
	 */
	private int                    m_iTotal         = 0;
	private byte[]                 m_byKey          = null;
	/**
	 * Sequence numbers of the pending connect, get-config and disconnect packets. onComplete
	 * compares against them, and the connect and get-config handlers reset theirs to 0 after the
	 * acknowledgment.
	 */
	private long                   m_lCSSeq         = 0;
	private long                   m_lGCSeq         = 0;
	private long                   m_lDSSeq         = 0;
	private UUID                   m_UUID           = UUID.randomUUID();
	private int                    m_iAPKInfo       = 0;

	/**
	 * Maps a data sequence to the database row ids in that batch. The map below it holds one
	 * acknowledgment flag per segment for the same sequence. Both are cleared at the start of
	 * every upload.
	 */
	private static volatile Map<Long, Long[]>     m_hMap    = new ConcurrentHashMap<Long, Long[]>();
	private static volatile Map<Long, Boolean[]>  m_hCmpMap = new ConcurrentHashMap<Long, Boolean[]>();
	/**
	 * Starts at the current time in milliseconds, and every packet takes the next value. A real
	 * sequence therefore never equals the -1 that onComplete treats as termination.
	 */
	private static long                           m_lSeq    = System.currentTimeMillis();

	private JRunnable              m_runRun         = new JRunnable(TAG)
	{
		// Polls the database up to RETRY_TIMES before giving up. Sending happens only if the
		// device is enabled or expired and either the data is large enough or the last send is
		// over a day old. For example, 25 events are sent, and so are 5 events last sent two days
		// ago. 5 events sent an hour ago just end the run.
		public void preProcess()
		{
			Logger.d(TAG, "m_runRun starting..."); 
			
			int i = 0;
			for (i = 0; i < RETRY_TIMES; i++)
			{
				m_iTotal = DataCollectImpl.getDBHelper().getDBSize();
				if (m_iTotal > 0)
				{
					break;
				}
				else
				{
					try
					{
						Thread.sleep(WAIT_TIMEOUT);
					}
					catch (Exception e)
					{
						Thread.currentThread().interrupt();
						m_bRun = false;
						return;
					}
				}
			}
			
			Event[] events = DataCollectImpl.getDBHelper().readFromDB(0, m_iTotal);
			
			// Reset to the number of rows actually read, so the later decrements match the real
			// rows.
			m_iTotal = (events == null ? 0 : events.length);
			int iSize = 0;
			
			for (i = 0; i < m_iTotal; i++)
			{
				iSize += events[i].getBytes().length;
			}

			// Send only when enough data has gathered or the last send is a day old,
			// and the device is enabled or expired; otherwise stop the run.
			if ((m_iTotal >= 20 || iSize >= 8 * 1024 || (m_iTotal > 0 && UserData.getLastSendTime(m_hContext) + 24 * 60 * 60 * 1000 < System.currentTimeMillis())) && (UserData.getEnable(m_hContext) || UserData.getExpired(m_hContext)))
			{
				m_pktDispatcher.init();
				
				// No saved key means we connect to the server to get a new one,
				// otherwise the saved key is reused.
				byte[] byKey = UserData.getKey(m_hContext);
				if (byKey == null)
				{
					// The new key is installed in CryptObject only when the connect acknowledgment
					// reaches hdlrConnectServer.
					connectServer();
				}
				else
				{
					CryptObject.getInstance().setAESKey(m_UUID, byKey);
				}
				
				// Send local data to server.
				try
				{
					sendData(events);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					Logger.e(TAG, "sendData() Exception = " + e);
					// A failure while building packets tears down the dispatcher and key and ends
					// the run.
					hdlrTerminated();
				}
			}
			else
			{
				m_bRun = false;
			}
		}

		// No work here; the upload continues through onComplete callbacks.
		public void mainProcess()
		{
		}

		public void postProcess()
		{
			Logger.d(TAG, "m_runRun terminated..."); 
		}
	};

	public DBLoader(Context context, int iAPKInfo)
	{
		m_hContext = context;
		m_UUID = UserData.getUserID(context);
		try
		{
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// A nonzero iAPKInfo wins; otherwise the APPKEY meta-data value is used. If the lookup
			// throws, for example because there is no meta-data bundle, iAPKInfo is kept.
			m_iAPKInfo = (iAPKInfo == 0 ? appInfo.metaData.getInt(APPKEY, 0) : iAPKInfo);
		}
		catch (Exception e1)
		{
			m_iAPKInfo = iAPKInfo;
		}
	}

	public void init(DataConst.SendStrategy sStrategy, int iPeriod)
	{
		m_pktDispatcher = new PktDispatcher(m_hContext, this);
		m_timerSend = new Timer();
		if (sStrategy == DataConst.SendStrategy.APP_LAUNCH)
		{
			start();
		}
		else if (sStrategy == DataConst.SendStrategy.PERIOD)
		{
			// iPeriod is in hours, and the first run is immediate. The 60L forces long arithmetic;
			// 24 gives 86,400,000 ms. Other strategies neither start a run nor schedule one.
			m_timerSend.schedule(new SendTask(), 0, iPeriod * 60L * 60 * 1000);
		}
	}

	public void start()
	{
		Logger.d(TAG, "start() = " + m_bRun); 
		// Calls made while a run is active, including timer ticks, are ignored.
		if (!m_bRun)
		{
			m_bRun = true;
			m_runRun.deInit();
			if (m_thdRun != null)
			{
				m_thdRun.interrupt();
				m_thdRun = null;
			}
			m_runRun.deInit();
			m_thdRun = new Thread(m_runRun);
			m_thdRun.start();
		}
	}

	public void deInit()
	{
		try
		{
			if (m_timerSend != null)
			{
				m_timerSend.cancel();
			}
		}
		catch (Exception e)
		{
		}

		if (m_pktDispatcher != null)
		{
			m_pktDispatcher.deInit();
		}

		m_runRun.deInit();
		if (m_thdRun != null)
		{
			m_thdRun.interrupt();
			m_thdRun = null;
		}
	}

	/**
	 * Fills the transport header. iPartNo is 1-based out of iTotal segments, and the control
	 * commands use part 1 of 1.
	 */
	private void initFPPHead(Packet packet, int iIdFun, long lSeqNo, int iPartNo, int iTotal, int iStatus)
	{
		packet.m_pktHeader.m_iLenPktHead  = PktHeader_FPP.getSize();
		packet.m_pktHeader.m_iVerProtocol = 6;
		packet.m_pktHeader.m_lSeqNo       = lSeqNo;
		packet.m_pktHeader.m_iPartNo      = iPartNo;
		packet.m_pktHeader.m_iTotalNo     = iTotal;
		packet.m_pktHeader.m_iStatusInfo  = iStatus;
		packet.m_pktHeader.m_iIdFun       = iIdFun;
		packet.m_pktHeader.m_lpfnCompl    = 0;
		packet.m_pktHeader.m_lpfnCompl2   = 1;
		packet.m_pktHeader.m_iLenPkt      = 0;
	}

	private void initACPHead(PktBody_SendData pktBody)
	{
		PktHeader_ACP pktHead = pktBody.m_pktHeader;

		// Records the body size, so the body must already hold its data.
		pktHead.m_iLenPkt       = pktBody.getSize();
		pktHead.m_iLenPktHead   = PktHeader_ACP.getSize();
		pktHead.m_iAPKInfo      = m_iAPKInfo;            //APP key
		pktHead.m_iCmdID        = 1;
		pktHead.m_byIMEI        = PktHeader_ACP.getDeviceIMEI(m_hContext);
		pktHead.m_lTimestampGen = System.currentTimeMillis();
		pktHead.m_lTimestampSnt = 0;

		// Reserved1 carries the app version code.
		try
		{
			pktHead.m_iReserved1 = m_hContext.getPackageManager().getPackageInfo(m_hContext.getPackageName(), 0).versionCode;
		}
		catch (Exception e1)
		{
			pktHead.m_iReserved1 = 0;
		}
		
		pktHead.m_iReserved2    = 0;
		pktHead.m_iReserved3    = 0;
		pktHead.m_iReserved4    = 0;
	}

	private void connectServer()
	{
		CryptSyn synCrypt = new CryptSyn();

		try
		{
			synCrypt.init(CryptSyn.EJ_AES_256);
			m_byKey = synCrypt.getKey();
		}
		catch (Exception e)
		{
			Logger.e(TAG, "connectServer() Exception = " + e); 
		}

		PktBody_ConnectServer pktBody = new PktBody_ConnectServer(m_byKey);
		Packet packet = new Packet(m_UUID, pktBody);

		// Remembered so onComplete can recognise this packet's acknowledgment.
		m_lCSSeq = m_lSeq++;
		// Connect-server command.
		initFPPHead(packet, 50334721, m_lCSSeq, 1, 1, 1);
		m_pktDispatcher.insertPkt(packet);
	}

	private void getConfig()
	{
		PktBody_GetConfig pktBody = new PktBody_GetConfig(m_hContext);
		Packet packet = new Packet(m_UUID, pktBody);

		m_lGCSeq = m_lSeq++;
		// Get-config command.
		initFPPHead(packet, 50334723, m_lGCSeq, 1, 1, 1);
		m_pktDispatcher.insertPkt(packet);
	}

	private void sendData(Event[] events)
	{
		int iSize = events.length;
		m_hMap.clear();
		m_hCmpMap.clear();
		
		// Events go out in batches of 100. For 250 events, i takes 0, 100 and 200, and the last
		// batch has iMax = 50.
		for (int i = 0; i < iSize; i = i + 100)
		{
			int iMax = (i + 100 > iSize ? iSize - i : 100);
			Long[] lTable  = new Long[iMax];
			byte[] byResult = null;
			
			for (int j = 0; j < iMax; j++)
			{
				byResult = PktStream.append(byResult, events[i + j].getBytes());
				lTable[j] = events[i + j].m_lId;
			}
			
			if (i == 0)
			{
				// The device property record is prepended only to the first batch.
				byResult = PktStream.append(new PropEventEx(m_hContext).getBytes(), byResult);
			}
			
			sendData(byResult, lTable);
		}
	}

	private long sendData(byte[] byData, Long[] lTable)
	{
		// Rounds up. A length of 2·MAX_LEN + r with 0 < r < MAX_LEN gives 3 segments, the last one
		// holding r bytes; an exact multiple has no partial segment.
		int iSeg  = byData.length / PktBody_SendData.MAX_LEN;
		iSeg     += (byData.length % PktBody_SendData.MAX_LEN > 0 ? 1 : 0);

		long lSeq = m_lSeq++;
		Boolean[] bTable = new Boolean[iSeg];
		
		// Both maps are filled before any segment is queued, so hdlrSendData can find the batch
		// when acknowledgments arrive.
		m_hMap.put(lSeq, lTable);
		
		Logger.debug("pack", lSeq, 0, 0, 0, lTable, "");
		
		for (int i = 0; i < iSeg; i++)
		{
			bTable[i] = false;
		}
		
		m_hCmpMap.put(lSeq, bTable);

		Logger.d(TAG, "sendData() " + iSeg); 
		for (int i = 0; i < iSeg; i++)
		{
			byte[] bs = ((i + 1 >= iSeg && (byData.length % PktBody_SendData.MAX_LEN != 0)) ?
				Arrays.copyOfRange(byData, PktBody_SendData.MAX_LEN * i, PktBody_SendData.MAX_LEN * i + byData.length % PktBody_SendData.MAX_LEN) :
				Arrays.copyOfRange(byData, PktBody_SendData.MAX_LEN * i, PktBody_SendData.MAX_LEN * (i + 1)));
			
			PktBody_SendData pktBody = new PktBody_SendData(bs);
			initACPHead(pktBody);

			Packet packet = new Packet(m_UUID, pktBody);

			// Send-data command.
			initFPPHead(packet, 67111939, lSeq, i + 1, iSeg, 1);
			m_pktDispatcher.insertPkt(packet);
		}

		return lSeq;
	}

	private void disconnectServer()
	{
		// Delete the key of AES.
		UserData.setKey(m_hContext, null);
		Packet packet = new Packet(m_UUID, null);
		m_lDSSeq = m_lSeq++;
		// Disconnect-server command.
		initFPPHead(packet, 50334722, m_lDSSeq, 1, 1, 1);
		m_pktDispatcher.insertPkt(packet);
	}

	@Override
	public void onComplete(Object objCmd)
	{
		DBObject obj = (DBObject)objCmd;

		// Control sequences are checked first. Any sequence that matches none of them, other than
		// -1, counts as a data acknowledgment.
		if (obj.m_lSeqNo == m_lCSSeq)
		{
			hdlrConnectServer(obj);
		}
		else if (obj.m_lSeqNo == m_lGCSeq)
		{
			hdlrGetConfig(obj);
		}
		else if (obj.m_lSeqNo == m_lDSSeq)
		{
			hdlrDisconnectServer(obj);
		}
		else if (obj.m_lSeqNo == -1)
		{
			hdlrTerminated();
		}
		else
		{
			hdlrSendData(obj);
		}
	}

	private void hdlrConnectServer(DBObject objParam)
	{
		CryptObject.getInstance().setAESKey(m_UUID, m_byKey);
		
		// Save the key of AES.
		UserData.setKey(m_hContext, m_byKey);

		m_lCSSeq = 0;

		Logger.debug("connect ack", objParam.m_lSeqNo, objParam.m_iPartNo, objParam.m_iTotalNo, objParam.m_iPktSize, null, objParam.m_szStatus); 
		
		// Update last send time.
		UserData.setLastSendTime(m_hContext, System.currentTimeMillis());
		
		// A config request is made only when the device is expired and Const.EXIT_MECH is set.
		if (UserData.getExpired(m_hContext) && Const.EXIT_MECH)
		{
			getConfig();
		}
	}

	private void hdlrGetConfig(DBObject objParam)
	{
		byte[] byData = objParam.m_byBody;
		LinkedList<ConfigData> lstConfig = new LinkedList<ConfigData>();
		
		try
		{
			int iShift = 0;

			// Records are length-prefixed, and the 4-byte length counts itself, since each slice
			// starts at iShift. A length of 12 takes bytes 0–11, and the next record starts at 12.
			// A length of 0 or less stops parsing. Bad data is caught and logged, and the rest of
			// the acknowledgment handling still runs.
			while (iShift < byData.length)
			{
				int iLen = (int)PktStream.byteArrayToVal(Arrays.copyOfRange(byData, iShift, iShift + 4));
				
				if (iLen <= 0)
				{
					break;
				}
				lstConfig.add(new ConfigData(Arrays.copyOfRange(byData, iShift, iShift + iLen)));
				iShift += iLen;
			}

			for (int i = 0; i < lstConfig.size(); i++)
			{
				ConfigData cdData = lstConfig.get(i);
				
				switch (cdData.m_iKey)
				{
					case 501:
						UserData.setExpired(m_hContext, Integer.parseInt(cdData.m_szValue));
						break;
					case 2001:
						UserData.setEnable(m_hContext, Integer.parseInt(cdData.m_szValue));
						break;
					default:
						break;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.e(TAG, "hdlrGetConfig() Exception = " + e); 
		}

		Logger.debug("getconfig ack", objParam.m_lSeqNo, objParam.m_iPartNo, objParam.m_iTotalNo, objParam.m_iPktSize, null, objParam.m_szStatus); 

		m_lGCSeq = 0;

		// If the server disabled collection, the same teardown as a disconnect is applied.
		if (!UserData.getEnable(m_hContext))
		{
			if (m_pktDispatcher != null)
			{
				m_pktDispatcher.deInit();
			}

			// Delete the key of AES.
			CryptObject.getInstance().clearAESKey(m_UUID);
			UserData.setKey(m_hContext, null);

			m_bRun = false;
		}
	}

	private void hdlrSendData(DBObject objParam)
	{
		Boolean[] bResult = m_hCmpMap.get(objParam.m_lSeqNo);
		if (bResult == null)
		{
			return;
		}

		Logger.debug("senddata ack", objParam.m_lSeqNo, objParam.m_iPartNo, objParam.m_iTotalNo, objParam.m_iPktSize, null, objParam.m_szStatus); 

		// The part number is 1-based, so part 1 sets index 0.
		bResult[objParam.m_iPartNo-1] = true;
		
		boolean bPass = true;
		
		for (int i = 0; i < bResult.length; i++)
		{
			if (!bResult[i])
			{
				bPass = false;
			}
		}
		
		// Rows are deleted only after every segment of the batch is acknowledged; a partly
		// acknowledged batch keeps its rows.
		if (bPass)
		{
			m_hCmpMap.remove(objParam.m_lSeqNo);
			
			Long[] lResult = m_hMap.remove(objParam.m_lSeqNo);
			
			if (lResult == null)
			{
				return;
			}
			
			for (int i = 0; i < lResult.length; i++)
			{
				DataCollectImpl.getDBHelper().deleteFromDB(lResult[i], false);
				m_iTotal--;
			}
		}

		// Checked after every data acknowledgment, including ones for unknown sequences that
		// return earlier.
		if (m_iTotal <= 0)
		{
			disconnectServer();
		}
	}

	private void hdlrDisconnectServer(DBObject objParam)
	{
		if (m_pktDispatcher != null)
		{
			m_pktDispatcher.deInit();
		}

		// Delete the key of AES.
		CryptObject.getInstance().clearAESKey(m_UUID);
		UserData.setKey(m_hContext, null);

		Logger.debug("disconnect ack", objParam.m_lSeqNo, objParam.m_iPartNo, objParam.m_iTotalNo, objParam.m_iPktSize, null, objParam.m_szStatus); 

		m_bRun = false;
	}

	/**
	 * The same teardown as a disconnect, but with no server acknowledgment. It is reached when the
	 * dispatcher reports -1 or when sendData throws.
	 */
	private void hdlrTerminated()
	{
		if (m_pktDispatcher != null)
		{
			m_pktDispatcher.deInit();
		}

		// Delete the key of AES.
		CryptObject.getInstance().clearAESKey(m_UUID);
		UserData.setKey(m_hContext, null);

		Logger.debug("terminated"); 

		m_bRun = false;
	}

	/**
	 * Each timer tick calls start, which does nothing while a run is active.
	 */
	public class SendTask extends TimerTask
	{
        public void run()
        {
            start();
        }
    }
}
