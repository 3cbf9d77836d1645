/*
 * Downloads a recorded time range from a device over HTTP and rebuilds it into an .avr file made
 * of fixed 16 MiB blocks. A constructor reads the archive session id, works out from the camera
 * bitmap which channel groups are present, and starts a worker thread. The thread queries the
 * size, picks the target file, fetches the 512-byte file header and then streams the body.
 * getFileBody parses the packet stream, fills one ArchiveInfo buffer per 16-channel group, and
 * flushes full blocks through writeToFile. It closes each file with a mini-header list and the
 * patched header. The m_isCancel flag is shared by CancelArchive, StopArchive and every loop, and
 * ends a download at its next check.
 */
package com.selnelor.net;

import com.selnelor.view.ChannelManager;
import com.selnelor.view.MultiView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * One instance serves one download, and its fields carry state between the thread's steps, so an
 * instance is not reused for a second range.
 */
public class Archive {
	
	/**
	 * Written as-is into block headers, or compared with the first int of a frame header after its
	 * bytes are swapped; the values are used only as tags.
	 */
	private static final int VDISK_BH_MARKER = 1164329576; 			//video disk block header marker
	private static final int VDISK_FH_MARKER = 1164330600; 			//video disk frame header marker
	private static final int VDISK_FH_SKIP = 1399540080; 			//video disk frame header skip marker
	private static final int VDISK_FH_END = 1281446772; 			//video disk frame header end marker
	private static final int VFILE_MARKER = 1164335206; 			//video file header marker
	private static final int VDISK_MD_MARKER = 1164332388; 			//video disk meta-data marker
	private static final int VFILE_VERSION = 537399810; 			//Video File Version

	/**
	 * Each I-frame index entry takes 16 bytes; 512 sectors of 512 bytes give a 262144-byte table,
	 * which holds 262144/16 = 16384 entries.
	 */
	private static final int IFRAME_INFO_SIZE = 		16;
	private static final int IFRAME_INFO_SECTORS =		512;
	private static final int IFRAME_INFO_BLOCK_SIZE =	262144;
	private static final int IFRAME_INFO_MAX_NUMBER =	(IFRAME_INFO_BLOCK_SIZE/IFRAME_INFO_SIZE);
	private static final int IFRAME_INFO_EXT =			0xffffffff;

	/**
	 * Each P-frame index entry takes 8 bytes; 1535 sectors × 512 = 785920 bytes, which holds
	 * 785920/8 = 98240 entries.
	 */
	private static final int PFRAME_INFO_SIZE = 		8;
	private static final int PFRAME_INFO_SECTORS =		1535;
	private static final int PFRAME_INFO_BLOCK_SIZE =	785920;	
	private static final int PFRAME_INFO_MAX_NUMBER =	(PFRAME_INFO_BLOCK_SIZE/PFRAME_INFO_SIZE);
	private static final int PFRAME_INFO_EXT =			0xffffffff;	

	private static final int VBLOCK_SIZE =				(16*1024*1024);						//media block size
	private static final int VBLOCK_HEADER_SIZE =		(512);								//medie block header size
	private static final int VBLOCK_HEADER_OFFSET =		(VBLOCK_SIZE - VBLOCK_HEADER_SIZE);	//video header offset between video block	
	private static final int VBLOCK_EXT_SIZE =			(1024*1024);
	private static final int VBLOCK_DATA_SIZE =			(VBLOCK_SIZE - VBLOCK_EXT_SIZE);	//data size of video block
	private static final int VBLOCK_IFINFO_OFFSET =		(VBLOCK_DATA_SIZE + PFRAME_INFO_BLOCK_SIZE);	//I-frame information offset from start block
	private static final int VBLOCK_PFINFO_OFFSET =		(VBLOCK_DATA_SIZE);		//P-frame information offset from start block

	/**
	 * 2047 sectors × 512 = 1048064 bytes of 16-byte meta entries, which is 65504 entries.
	 */
	private static final int META_INFO_SIZE = 			16;
	private static final int META_INFO_SECTORS =		2047;
	private static final int META_INFO_BLOCK_SIZE =		(META_INFO_SECTORS*VBLOCK_HEADER_SIZE);
	private static final int META_INFO_MAX_NUMBER =		(META_INFO_BLOCK_SIZE/META_INFO_SIZE);

	private static final int MBLOCK_SECTORS =			32768;

	private static final int MBLOCK_SIZE = 				(16*1024*1024);						//meta block size
	private static final int MBLOCK_MB =				(MBLOCK_SIZE/1024/1024);
	private static final int MBLOCK_HEADER_SIZE =		(512);								//meta block header size
	private static final int MBLOCK_EXT_SIZE =			(1*1024*1024);
	/**
	 * MBLOCK_META_INFO_OFFSET (0xf00000 = 15728640) equals MBLOCK_DATA_SIZE. The 1048064-byte meta
	 * table then ends at 16776704, where the 512-byte meta header starts.
	 */
	private static final int MBLOCK_DATA_SIZE =			(MBLOCK_SIZE - MBLOCK_EXT_SIZE);	//meta block data size
	private static final int MBLOCK_TDATA_SIZE =		(MBLOCK_SIZE - MBLOCK_HEADER_SIZE);	//un-compressed meta block data size	
	private static final int MBLOCK_HEADER_OFFSET =		(MBLOCK_SIZE - MBLOCK_HEADER_SIZE); //meta header offset within meta block	
	private static final int MBLOCK_META_INFO_OFFSET =	0xf00000;
	
	/**
	 * Packet header layout as parsed in getFileBody: byte 0 holds frame start/end flags, byte 1
	 * the archive flag, an unsigned short at 4 the meta length, and an int at 6 the video length.
	 */
	private static final int PACK_HEADER_SIZE =			(10);

	private static final int VBLOCK_MHS_SIZE =			(16);								// VBLOCK mini header size
	
	private static final int BLOCK_SIZE =				(16*1024*1024);						//Common MAX block size
	/**
	 * 128 slots × 16 bytes = 2048 bytes, the same size as MINI_HEADER_LIST_SIZE; this value is
	 * stored in the file header at offset 136.
	 */
	private static final int ARCHIVE_MH_SIZE = 			(128*VBLOCK_MHS_SIZE);				//Archive总的Mini Header Coloumn Size
	private static final int ARCHIVE_FILEINFO_SIZE =	(512);							//Archive FIle Info Size

	private static final int FRAME_HEADER_SIZE =		(32);							//frame header size
	private static final int MINI_HEADER_SIZE =			(16);							//mini header size
	private static final int MINI_HEADER_LIST_SIZE =	(MINI_HEADER_SIZE * 128);	

	/**
	 * A file is split after 120 blocks, that is 120 × 16 MiB = 1920 MiB of block data. The
	 * 128-slot mini-header list leaves room for the extra blocks flushed at the end.
	 */
	private static final int FILE_MAX_BLOCK_NUMBER =	120;						

	/**
	 * Channels come in groups of 16. Bits 0–15 of the camera bitmap belong to group 0 and bits
	 * 16–31 to group 1.
	 */
	private static final int MH_MAX_CHANNEL =			16;					//max channel for each Mini Header
	private static final int LOCAL_CHANNEL =			16;
	private static final int IP_CHANNEL =				16;
	private static final int MAX_CHANNEL =				32;
	/**
	 * Bit tested in a video frame header's flags to send the frame to the I-frame table instead of
	 * the P-frame table.
	 */
	private static final int FH_I_FRAME =				0x8000;

	private static final String AVR_EXTENSION = ".avr";
	
	private String m_ArchiveID;
	private String m_IP;
	private String m_Port;
	private String m_FilePath;
	/**
	 * Bitmap of requested cameras, sent to the device as a decimal number and used to size the
	 * per-group state.
	 */
	private long	m_Camera = 0x00;	
	/**
	 * Set when any of camera bits 0–15 (indexFirst) or 16–31 (indexLast) is requested. At the end
	 * of the archive, the group 0 or group 1 block is flushed only when its flag is set.
	 */
	private boolean indexFirst = false;
	private boolean indexLast = false;
	
	private int m_StartTime = 0x00;
	private int m_EndTime = 0x00;
	private int m_FileSize = 0x00;	
	private int m_ArType = 0x00;
	private int m_VideoType = 0x00;
	/**
	 * The 512-byte header returned by the header command. It stays null if that step failed, and
	 * getFileBody then refuses to start. Fields in it are patched and it is written last in each
	 * file part.
	 */
	private byte[] m_FileHeaderBuf = null;
	/**
	 * Chosen file name without the .avr suffix; split parts are named from it as name_1.avr,
	 * name_2.avr and so on, in m_FileParent.
	 */
	private String m_FileName;
	private String m_FileParent;
	private File m_File = null;
	private int m_SplitFileCount = 0;
	/**
	 * Opened lazily by writeToFile on the current m_File and nulled when a part is closed, so the
	 * next write opens the next part.
	 */
	private FileOutputStream m_fos = null;
	private ByteArrayOutputStream  m_bos = null;
	private FILE_INFO m_fileHeader = null;
	/**
	 * Set by CancelArchive or StopArchive. The header wait loop and the body loop test it and end
	 * the download.
	 */
	private boolean m_isCancel = false;
	
	
	protected MultiView mMultiView = null;
	private ChannelManager chMgr = null;	
	/**
	 * Offset applied only to the times shown in default file names; the device request always uses
	 * the raw m_StartTime and m_EndTime.
	 */
	private EnumData.DaylightSavingType m_dsType = EnumData.DaylightSavingType.None;
	private int m_dsTime = 0;
	
	public Archive() {
		
	}
	
	/**
	 * Stores the request parameters only. It starts no thread and reads no session id.
	 */
	public Archive(MultiView _MultiView, String ip, String port, long camMap, int startTime, int endTime, int videoType) {
		
		mMultiView = _MultiView;		
				
		m_IP = ip;
		m_Port = port;
		m_Camera = camMap;
		m_StartTime = startTime;
		m_EndTime = endTime;
		m_VideoType = videoType;		
		
	}
	
	/**
	 * Needs mMultiView.channelManager to return a 32-character session id. Otherwise it reports
	 * NoneSessionId and returns, leaving the download unstarted.
	 */
	public Archive(MultiView _MultiView, String ip, String port, long camMap, int startTime, int endTime,int arType, int videoType, String filePath, int dsType, int dsTime) {
		
		p("m_ArchiveID start: camMap = " + camMap );
		
		mMultiView = _MultiView;
		
		chMgr = mMultiView.channelManager;
		p("chMgr =:" + chMgr);
		m_ArchiveID =  chMgr.getArchiveSessionID();		
		if(m_ArchiveID == null || m_ArchiveID.length() != 32) {
			UpdateArchiveProgress(EnumData.ProgressStatus.GetEnumValue(EnumData.ProgressStatus.NoneSessionId));
			p("m_ArchiveID == null return");
			return;
		} else {
			
			p("m_ArchiveID start:" + m_ArchiveID);
			m_IP = ip;
			m_Port = port;
			m_Camera = camMap;
			
			// Example: camMap 0x10001 sets bit 0 and bit 16, so both indexFirst and indexLast
			// become true.
			for (int i = 0; i < MH_MAX_CHANNEL; i++) {
				if( ((m_Camera >> i) & 0x01) == 0x01 ) {
					indexFirst = true;		
				}
			}
			
			for (int i = MH_MAX_CHANNEL; i < MAX_CHANNEL; i++) {
				if( ((m_Camera >> i) & 0x01) == 0x01 ) {
					indexLast = true;
				}
			}
			
			m_StartTime = startTime;
			m_EndTime = endTime;
			m_ArType = arType;
			m_VideoType = videoType;
			
			m_FilePath = filePath;
			
			
			m_dsType = EnumData.DaylightSavingType.GetEnum(dsType);
			m_dsTime = dsTime;
			// The thread is started only after every field is assigned, because StartArchive reads
			// them on the new thread.
			ArchiveThread thread = new ArchiveThread();
			thread.start();
			
		}
		
	}
	
	
	/**
	 * Same setup as the constructor above, but the worker runs StartMultipleArchive, which names
	 * files per channel and remembers the target folder across downloads.
	 */
	public Archive(MultiView _MultiView, String ip, String port, long camMap, int startTime, int endTime,int arType, int videoType, String filePath, int dsType, int dsTime, int multipleArchiveChannel) {
		
		p("m_ArchiveID start: camMap = " + camMap );
		
		mMultiView = _MultiView;
		
		chMgr = mMultiView.channelManager;
		p("chMgr =:" + chMgr);
		m_ArchiveID =  chMgr.getArchiveSessionID();		
		if(m_ArchiveID == null || m_ArchiveID.length() != 32) {
			UpdateArchiveProgress(EnumData.ProgressStatus.GetEnumValue(EnumData.ProgressStatus.NoneSessionId));
			p("m_ArchiveID == null return");
			return;
		} else {
			
			p("m_ArchiveID start:" + m_ArchiveID);
			m_IP = ip;
			m_Port = port;
			m_Camera = camMap;
			
			for (int i = 0; i < MH_MAX_CHANNEL; i++) {
				if( ((m_Camera >> i) & 0x01) == 0x01 ) {
					indexFirst = true;		
				}
			}
			
			for (int i = MH_MAX_CHANNEL; i < MAX_CHANNEL; i++) {
				if( ((m_Camera >> i) & 0x01) == 0x01 ) {
					indexLast = true;
				}
			}
			
			m_StartTime = startTime;
			m_EndTime = endTime;
			m_ArType = arType;
			m_VideoType = videoType;
			
			m_FilePath = filePath;
			
			
			m_dsType = EnumData.DaylightSavingType.GetEnum(dsType);
			m_dsTime = dsTime;
			MultipleArchiveThread thread = new MultipleArchiveThread();
			thread.start();
			
		}
		
	}
	
	
	
	/**
	 * Builds "main" or "sub", then start and end formatted as yyMMdd-HHmm in the default time
	 * zone, then ".avr". Times are first shifted by m_dsTime on whichever ends the daylight-saving
	 * type selects.
	 */
	private String GetDefaultFileName() {
		
		String strVideoType = m_VideoType == 0 ? "main" : "sub";
		
		SimpleDateFormat df = new SimpleDateFormat("yyMMdd-HHmm");
		
		long st = 0x00;
		long et = 0x00;
		
		
		
		int startTime = m_StartTime;
		int endTime = m_EndTime;
		
		if (m_dsType == EnumData.DaylightSavingType.StartTime) {
			
			startTime = startTime + m_dsTime;
			
		} else if (m_dsType == EnumData.DaylightSavingType.EndTime) {
			
			endTime = endTime + m_dsTime;
			
		} else if (m_dsType == EnumData.DaylightSavingType.StartAndEndTime) {			
			
			startTime = startTime + m_dsTime;
			endTime = endTime + m_dsTime;
			
		}
		
		// Multiplying by the long 1000L makes the seconds-to-milliseconds product long, so large
		// second counts do not wrap around as an int product would.
		st = startTime * 1000L;
		et = endTime * 1000L;
		
		
		String strStartTime = df.format(new Date(st));
		String strEndTime = df.format(new Date(et));
		
		String defaultFileName = String.format("%s_%s_%s%s", strVideoType, strStartTime,strEndTime, AVR_EXTENSION);
		
		p("default file name: " + defaultFileName);
		
		return defaultFileName;
		
	}
	
	/**
	 * Like GetDefaultFileName, but seconds are included in the times and a "ch" part with the
	 * static MultiView.multipleArchiveChannel is added. The result has the shape
	 * video_chN_start_end.avr.
	 */
	private String GetMultipleDefaultFileName() {
		
		String strVideoType = m_VideoType == 0 ? "main" : "sub";
		
		SimpleDateFormat df = new SimpleDateFormat("yyMMdd-HHmmss");
		
		long st = 0x00;
		long et = 0x00;
		
		
		
		int startTime = m_StartTime;
		int endTime = m_EndTime;
		
		if (m_dsType == EnumData.DaylightSavingType.StartTime) {
			
			startTime = startTime + m_dsTime;
			
		} else if (m_dsType == EnumData.DaylightSavingType.EndTime) {
			
			endTime = endTime + m_dsTime;
			
		} else if (m_dsType == EnumData.DaylightSavingType.StartAndEndTime) {			
			
			startTime = startTime + m_dsTime;
			endTime = endTime + m_dsTime;
			
		}
		
		st = startTime * 1000L;
		et = endTime * 1000L;
		
		String strChannel = "ch" + String.valueOf(MultiView.multipleArchiveChannel);
		String strStartTime = df.format(new Date(st));
		String strEndTime = df.format(new Date(et));
		
		String defaultFileName = String.format("%s_%s_%s_%s%s", strVideoType, strChannel, strStartTime,strEndTime, AVR_EXTENSION);
		
		p("default file name: " + defaultFileName);
		
		return defaultFileName;
		
	}
	
	/**
	 * Runs in a privileged block so the file chooser and file writes are allowed under a security
	 * manager. It queries the size first; zero, or a failed query, reports QuerySizeIsZero and
	 * writes nothing.
	 */
	private void StartMultipleArchive() {
		
		AccessController.doPrivileged(new PrivilegedAction<Object>() {

			@Override
			public Object run() {
				JFileChooser jc = new JFileChooser();
				jc.setFileFilter(new FileFilter() {
                	
                	@Override
                	public boolean accept(File f) {
                	
                		if (f.getName().toLowerCase().endsWith(AVR_EXTENSION) || f.isDirectory()) {
                			
                			return true;
                			
                		}
                		
                		return false;
                	}                
                
                	@Override
                	public String getDescription() {
                		
                		return "*.avr files";

                	}
                
                });
				
				p("getFileSize() start");    	
		    	m_FileSize = getQuerySize();
		        p("getFileSize() end");
		        p("File Size: " + m_FileSize );
		        boolean isArchive = false;
		        
		        if (m_FileSize > 0) {
			        
		        	
					// With no remembered folder the user picks a file. The chosen parent is then
					// stored in the static MultiView.multipleArchivePath, so later channel
					// downloads skip the dialog and use default names there.
					if (MultiView.multipleArchivePath == null || MultiView.multipleArchivePath.isEmpty()) {
						
						p("JFileChooser");
						
						jc.setSelectedFile(new File(GetMultipleDefaultFileName())); 
						
						// The dialog repeats until the user accepts a new name, agrees to
						// overwrite an existing one, or cancels. Answering No to the overwrite
						// prompt shows the dialog again.
						while (true) {
						
							int option = jc.showSaveDialog(null);
							
							if(option ==  JFileChooser.APPROVE_OPTION) {
								
								String fileLocation;
								 
								// ".avr" is appended when the typed name lacks it, so m_FileName
								// can later be cut at that suffix.
								if(jc.getSelectedFile().getName().toLowerCase().endsWith(AVR_EXTENSION))
									fileLocation = jc.getSelectedFile().getPath();  
								else
									fileLocation = jc.getSelectedFile().getPath() + AVR_EXTENSION;  
								
								String testParent = jc.getSelectedFile().getParent();
								
								p("testParent: " + testParent);
								MultiView.multipleArchivePath = testParent;
								
								m_File = new File(fileLocation);
								
								if (!m_File.exists()) { //파일이 없는경우에만..
									isArchive = true;
									break;
								} else {
									
									int op = JOptionPane.showConfirmDialog(null, m_File.getName() + " already exists. Overwrite file ?", "WARNING", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
									
									if (op == JOptionPane.YES_OPTION) {
										m_File.delete();
										isArchive = true;
										break;
									}
									
								} 
								
							}else {
								
								break;
				            
							}
						
						}
						
					} else {
						
						p("MultiView.multipleArchivePath != null");
						
						// In the remembered folder an existing file of the same default name is
						// deleted without asking.
						m_File = new File(MultiView.multipleArchivePath, GetMultipleDefaultFileName());
						
						if (m_File.exists()) {
							m_File.delete();							
						}
						
						isArchive = true;
					}
				     
					if (isArchive) {
						
					
						p("start archive~");
						 // Takes the name up to the first ".avr", ignoring case. Both branches
						 // here end the name with .avr, so the index is found.
						 m_FileName = m_File.getName().substring(0, m_File.getName().toLowerCase().indexOf(AVR_EXTENSION));	//.avr
						 m_FileParent = m_File.getParent();				
						UpdateArchivePath(m_File.getAbsolutePath());
						 
						 p("FILE NAME:" + m_FileName + " FILE PATH:" + m_FileParent);
						
						// Creates missing parent folders and an empty file, so a failed download
						// has a file to delete.
						if(!m_File.exists()){
							m_File.getParentFile().mkdirs();  
							try {
								m_File.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						
												

		        	
						// The header must be fetched before the body: getFileBody stops at once
						// when m_FileHeaderBuf is still null.
						getFileHeader();
						getFileBody();
						
					} else {
			        	UpdateArchiveProgress(EnumData.ProgressStatus.GetEnumValue(EnumData.ProgressStatus.CancelArchive));
			        	p("Cancel Archive~");
					}					
		        	
		        } else {
		        	UpdateArchiveProgress(EnumData.ProgressStatus.GetEnumValue(EnumData.ProgressStatus.QuerySizeIsZero));
		        	p("QUERY SIZE IS ZERO");
		        }
				return true;
			}
			
		});
		
	}

	
	/**
	 * Same flow as StartMultipleArchive, except that a given m_FilePath is used directly as the
	 * target and the default name has no channel or seconds. Nothing is remembered for later
	 * downloads.
	 */
	private void StartArchive() {
		
		AccessController.doPrivileged(new PrivilegedAction<Object>() {

			@Override
			public Object run() {
		
				JFileChooser jc = new JFileChooser();
				jc.setFileFilter(new FileFilter() {
                	
	                	@Override
	                	public boolean accept(File f) {
	                	
	                		if (f.getName().toLowerCase().endsWith(AVR_EXTENSION) || f.isDirectory()) {
	                			
	                			return true;
	                			
	                		}
	                		
	                		return false;
	                	}                
                
	                	@Override
	                	public String getDescription() {
	                		
	                		return "*.avr files";
	
        				}
        			});
				p("getFileSize() start");
		    	m_FileSize = getQuerySize();
		        p("getFileSize() end");
		        p("File Size: " + m_FileSize );
		        boolean isArchive = false;
		        
		        if (m_FileSize > 0) {
			        
			        if(m_FilePath == null || m_FilePath.isEmpty()) {
						
			        		p("JFileChooser");
			        		
			        		jc.setSelectedFile(new File(GetDefaultFileName()));    			
			        		
			        		
			        		while (true) {
			        		
				        		int option = jc.showSaveDialog(null);
				    		
				        		if(option ==  JFileChooser.APPROVE_OPTION) {
				        			
				        			String fileLocation;
							 
				        			if(jc.getSelectedFile().getName().toLowerCase().endsWith(AVR_EXTENSION))
				        				fileLocation = jc.getSelectedFile().getPath();
							 
				        			else
				        				fileLocation = jc.getSelectedFile().getPath() + AVR_EXTENSION;
						  
							
				        				m_File = new File(fileLocation);
							
				        				if (!m_File.exists()) { //파일이 없는경우에만..
				        					isArchive = true;
				        					break;
								 
				        				} else { 	// exist file
							 
				        					int op = JOptionPane.showConfirmDialog(null, m_File.getName() + " already exists. Overwrite file ?", "WARNING", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
									 
				        					if (op == JOptionPane.YES_OPTION) {
									  
				        						m_File.delete();
				        						
				        						isArchive = true;
												break;
				        					}
							
				        				} 	
				        		} else{
				            		break;
				        		}      		
			        		}
			        	} else {
			        		
			        		p("m_FilePath != null");
			        		// The given path replaces any existing file without a prompt.
			        		m_File = new File(m_FilePath);
			        		
			        		if (m_File.exists()) {
			        			
			        				m_File.delete();
			        			
			        		}
			        		
			        		isArchive = true;
			        	}
				     
			        	if (isArchive) {
			        		
			        	
			        		p("start archive~");
			        		 m_FileName = m_File.getName().substring(0, m_File.getName().toLowerCase().indexOf(AVR_EXTENSION));	//.avr
			        		 m_FileParent = m_File.getParent();				
			        		 UpdateArchivePath(m_File.getAbsolutePath());
			        		 
			        		 p("FILE NAME:" + m_FileName + " FILE PATH:" + m_FileParent);
			        		
			        		if(!m_File.exists()){
			        			m_File.getParentFile().mkdirs();  
			        			try {
									m_File.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
			        		}
			        		
			        						

			        	
									getFileHeader();
									getFileBody();
								
			        	} else {
			            	UpdateArchiveProgress(EnumData.ProgressStatus.GetEnumValue(EnumData.ProgressStatus.CancelArchive));
			            	p("Cancel Archive~");
			        	}					
			        	
			        } else {
			        	UpdateArchiveProgress(EnumData.ProgressStatus.GetEnumValue(EnumData.ProgressStatus.QuerySizeIsZero));
			        	p("QUERY SIZE IS ZERO");
			        }
					return true;
				}
				
			});
	}
		
	/**
	 * Sets the flag before sending the request, so the local loops stop at their next check even
	 * if the device request fails. Request errors are only printed.
	 */
	public void CancelArchive() {
		
		try {
			
			m_isCancel = true;
			
			// Uses the same stream_id that getFileBody sent with action=start, so the device can
			// match the cancel to the running stream.
			String url = String.format("http://%s:%s/cgi-bin/Archive.cgi?cmd=archive_ctrl&action=cancel&stream_id=%s", m_IP, m_Port, m_ArchiveID);
			HttpClient httpclient = new DefaultHttpClient();	
			
			if(httpclient != null) {
		    	
		    	 ((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(
		    	        AuthScope.ANY, 
		    	        new UsernamePasswordCredentials(MultiView.username, MultiView.password));
		   }
			
			HttpGet httpget = new HttpGet(url);
			httpclient.execute(httpget);

			
			p("CancelArchive() END");
			
		} catch (ClientProtocolException e) {
			
			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		}
		
	}
	
	/**
	 * Returns the "Size" value from the device's XML answer, or 0 on any exception. The progress
	 * formula in getFileBody divides bytes by 1 MiB and by this value, so it is treated as a MiB
	 * count.
	 */
	public int getQuerySize() {
		
		String cmd = null;
		int fileSize = 0x00;
	
    	cmd = String.format("http://%s:%s/cgi-bin/Archive.cgi?cmd=query&camera=%d&start_time=%d&end_time=%d&video_type=%d", m_IP, m_Port,m_Camera, m_StartTime, m_EndTime, m_VideoType);
    	p("cmd:" + cmd);
		try {
			
			String str = NetUtils.executeHttpGet(cmd, MultiView.username, MultiView.password);
			
			p("s:" + str);
			
			fileSize = (int)NetUtils.getSingleValueFromXML("Size", NetUtils.getXml(str));			
		} catch (Exception e) {
			p("exception e:" + e.getMessage());
			e.printStackTrace();
			
		}
    	
    	return fileSize;
        
	}
	
	/**
	 * Fetches the archive's 512-byte file header. On a non-200 status, a content type other than
	 * video/mpeg, or an exception, m_FileHeaderBuf stays null and the later body step aborts.
	 */
	private void getFileHeader() {
		

		String targetURL = String.format("http://%s:%s/cgi-bin/Archive.cgi?cmd=header&camera=%d&start_time=%d&end_time=%d&ar_type=%d&video_type=%d", m_IP, m_Port, m_Camera, m_StartTime, m_EndTime, m_ArType, m_VideoType);
		p("targetURL:" + targetURL);
        try { 
        	
            HttpClient httpclient = new DefaultHttpClient();
            
            if(httpclient != null) {
		    	
		    	 ((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(
		    	        AuthScope.ANY, 
		    	        new UsernamePasswordCredentials(MultiView.username, MultiView.password));
		   }
            
			HttpGet httpget = new HttpGet(targetURL);		
			HttpResponse response = httpclient.execute(httpget);
			int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();			
			
			if (statusCode == HttpStatus.SC_OK) {
				
				if (!entity.getContentType().getValue().equals("video/mpeg")) {
	        		p("The contentType was not video/mpeg");
	        		return;
	        	}
				
				if (entity != null) {
					
					entity = new BufferedHttpEntity(entity);
					InputStream inStream = entity.getContent();

					BufferedInputStream in = new BufferedInputStream(inStream);
										
					p("GET FILE HEADER START");
					
					// m_fileHeader is created here; setFileHeaderInfo and pFileInfo depend on this
					// step having run.
					m_FileHeaderBuf = new byte[ARCHIVE_FILEINFO_SIZE];
					m_fileHeader = new FILE_INFO();
					
					// Polls every 10 ms until 512 bytes are available, and returns early if the
					// download was cancelled meanwhile.
					while (in.available() < ARCHIVE_FILEINFO_SIZE) {		
					
						try {
							if (m_isCancel) {
								return;
							}
							Thread.sleep(10);
							
							
						} catch (InterruptedException e) {
							
							e.printStackTrace();
							
						}
					}
					
					p("HEADER SIZE: " + in.available() );					
					
					in.read(m_FileHeaderBuf, 0, ARCHIVE_FILEINFO_SIZE);
					p("GET FILE HEADER END ~");										
					
				}
				
			} else {
				
				p("Status Code was " + statusCode);
				
			}            

		} catch (ClientProtocolException e) {
			
			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		} catch (Exception e){
			
			e.printStackTrace();
			
		}
	}
	
	/**
	 * Maps a channel number to its 16-channel group, i.e. ch/16 for 0–127; for example, channel 20
	 * gives group 1. Negative byte values fall into the first branch and give group 0.
	 */
	private byte getGroupIndex(byte ch) {
		byte groupIndex = 0x00;
		{
			if (ch < 16) {
				groupIndex = 0x00;
			} else if (ch >= 16 && ch < 32) {
				groupIndex = 0x01;
			} else if (ch >= 32 && ch < 48) {
				groupIndex = 0x02;
			} else if (ch >= 48 && ch < 64) {
				groupIndex = 0x03;
			} else if (ch >= 64 && ch < 80) {
				groupIndex = 0x04;
			} else if (ch >= 80 && ch < 96) {
				groupIndex = 0x05;
			} else if (ch >= 96 && ch < 112) {
				groupIndex = 0x06;
			} else if (ch >= 112 && ch < 128) {
				groupIndex = 0x07;
			}
			
			return groupIndex;
		}
		
	}
	
	/**
	 * Streams the archive body and assembles it into blocks. A state machine moves from a 10-byte
	 * packet header, to a 32-byte frame header when the packet starts a frame, to the payload, and
	 * back. Blocks are flushed when full or on a daylight-saving change, files are split every 120
	 * blocks, and the archive-end flag finishes the last file.
	 */
	private void getFileBody() {
		
		p("Start get file body");
		
		// Without a header there is nothing to finish the file with, so the download is reported
		// cancelled and the empty file is removed.
		if (m_FileHeaderBuf == null) {
			p("No file header, no archive");
			StopArchive();
			m_File.delete();
			return;
		}

		// Starts the body stream under the session's stream_id; CancelArchive later refers to the
		// same id.
		String targetURL = String.format("http://%s:%s/cgi-bin/Archive.cgi?cmd=archive_ctrl&stream_id=%s&camera=%d&action=start&start_time=%d&end_time=%d&ar_type=%d&video_type=%d", m_IP, m_Port, m_ArchiveID, m_Camera, m_StartTime, m_EndTime, m_ArType, m_VideoType);
		p("targetURL:" + targetURL);
		p("m_ArchiveID:" + m_ArchiveID);
		
        try { 
        	
            HttpClient httpclient = new DefaultHttpClient();
            
            if(httpclient != null) {
		    	
		    	 ((AbstractHttpClient) httpclient).getCredentialsProvider().setCredentials(
		    	        AuthScope.ANY, 
		    	        new UsernamePasswordCredentials(MultiView.username, MultiView.password));
		   }
            
			HttpGet httpget = new HttpGet(targetURL);
			p("cmd=archive_ctr execute");
			HttpResponse response = httpclient.execute(httpget);
			p("cmd=archive_ctr response");
			int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();			
			
			p("statuscode: " + statusCode);
			if (statusCode == HttpStatus.SC_OK) {
				
				if (!entity.getContentType().getValue().equals("video/mpeg")) {
	        		p("The contentType was not video/mpeg");
	        		return;
	        	}
				
				p("statusCode 200 OK");
				
				if (entity != null) {
					
					
					InputStream inStream = entity.getContent();

					BufferedInputStream in = new BufferedInputStream(inStream);

					int fileStartTime = 0x00;
					int fileEndTime = 0x00;
					
					byte[] packHeader = new byte[PACK_HEADER_SIZE];
					byte[] frameHeader = new byte[FRAME_HEADER_SIZE];						
					byte[][] miniHeaderList = new byte[128][];
					
					for (int i = 0; i < miniHeaderList.length; i++) {
						miniHeaderList[i] = new byte[MINI_HEADER_SIZE];
					}						

					int blockNum = 0;

					// A bitmap below 65536 uses only bits 0–15, so one group is enough. Any higher
					// bit makes two groups; for example 0x10000 gives size 2, and info[0] is then
					// allocated but unused.
					int size = m_Camera < 65536 ? 1 : 2;			
					// Each ArchiveInfo holds a 16 MiB block buffer plus the index tables for the
					// archive type, so two groups need more than 32 MiB.
					ArchiveInfo[] info = new ArchiveInfo[size];					
					EnumData.AR_TYPE type = EnumData.AR_TYPE.GetEnum(m_ArType);
					
					for (int i = 0; i < size; i++) {
						info[i] = new ArchiveInfo(type);
					}	
					
					int archiveFlag = 0x00;
					int frameFlag = 0x00;
							
					boolean isFrameStart = false;
					boolean isFrameEnd = false;
					int videoLength = 0x00;
					int metaLength = 0x00;
					int totalFrameSize = 0x00;
					
					// Kept across packets: a packet without FrameStart carries more payload for
					// the frame whose header set this index last.
					byte index = 0x00;
					
					EnumData.ArchiveStatus status = EnumData.ArchiveStatus.PacketHeader;
					
					int receiveSize = 0x00;
					int receiveOffset = 0x00;
					int actualSize = 0x00;

					int size_1mb = 1 * 1024 * 1024;
					double totalSize = 0.0;					
			        int preProgress = 0x00; 
					int curProgress = 0x00;
					int actualCamMap = 0x00;
					
					byte tz_offset = 0x00;
					byte tz_ds = 0x00;
					
					// 0xff marks "no frame seen yet", so the first frame never counts as a
					// daylight-saving change.
					byte pre_tz_ds = (byte)0xff;
					
					boolean isDaylightSaving = false;					
					
					p("Archive Start");
					
					// Leaves only by return, on cancel, archive end, or an out-of-range channel or
					// length.
					while (true) {
						
						// Closes the streams and deletes the file that m_File names now, which is
						// the current part. Parts already finished by a split stay on disk.
						if (m_isCancel) {
							
							if (m_bos != null) {
								m_bos.close();
							}
							
							if (m_fos != null) {
								m_fos.close();
							}
							
							m_File.delete();
							return;
						}
						
						if (status == EnumData.ArchiveStatus.PacketHeader) {
							
							receiveSize = PACK_HEADER_SIZE;
							receiveOffset = 0x00;
							
							// read may return fewer bytes than asked, so the loop keeps filling
							// from receiveOffset until all 10 bytes are in or the stream ends.
							while ((actualSize = in.read(packHeader, receiveOffset, receiveSize)) != -1) {
								
								receiveSize -= actualSize;
								receiveOffset += actualSize;
								
								if (receiveSize == 0) {
									break;
								}
								
							}							
							
							// At end of stream StopArchive sets m_isCancel, and continue goes back
							// to the cancel branch above, which deletes the part and returns.
							if (actualSize == -1) {
								p("Archive stream ended before the archive end");
								StopArchive();
								continue;
							}
							
							frameFlag = Utility.getByte(packHeader, 0);							
							isFrameStart = (frameFlag & PACKET_TYPE.FrameStart) > 0 ? true : false;
							isFrameEnd = (frameFlag & PACKET_TYPE.FrameEnd) > 0 ? true : false;							
							archiveFlag = Utility.getByte(packHeader, 1);
							// Masking keeps the length unsigned: a raw short 0x8000 gives 32768,
							// not -32768.
							metaLength = Utility.getShort(packHeader, 4) & 0xFFFF;
							videoLength = Utility.getInt(packHeader, 6);
							
							// A packet that starts no frame goes straight to the payload and is
							// appended to the current group's block.
							status = isFrameStart ? EnumData.ArchiveStatus.FrameHeader : EnumData.ArchiveStatus.FrameBody;
							
						}
						
						//Frame Header
						if (status == EnumData.ArchiveStatus.FrameHeader) {
						
							receiveSize = FRAME_HEADER_SIZE;
							receiveOffset = 0x00;
							
							while ((actualSize = in.read(frameHeader, receiveOffset, receiveSize)) != -1) {
								
								receiveSize -= actualSize;
								receiveOffset += actualSize;
								
								if (receiveSize == 0) {
									break;
								}
								
							}
							
							// The packet's video length includes the 32-byte frame header just
							// read, so only the body remains to be read.
							videoLength -= FRAME_HEADER_SIZE;	
							
							int marker = Utility.swapEndian(Utility.getInt(frameHeader, 0));							
							
							// Video frame header fields are byte-swapped before use; the meta
							// header below reads its fields without swapping.
							if (marker == VDISK_FH_MARKER) {
								
								byte tmpCh = Utility.getByte(frameHeader, 28);
								int tmpSec = Utility.swapEndian(Utility.getInt(frameHeader, 4));
								short tmpMsec = Utility.swapEndian(Utility.getShort(frameHeader, 8));
								short tmpFlags = Utility.swapEndian(Utility.getShort(frameHeader, 12));
								
								tz_offset = Utility.getByte(frameHeader, 10);
								tz_ds = Utility.getByte(frameHeader, 11);								
								
								// A change of byte 11 between two frames counts as a
								// daylight-saving switch, and forces a block flush and a file
								// split before this frame.
								if (pre_tz_ds == (byte)0xff) {
									isDaylightSaving = false;
								} else if (tz_ds != pre_tz_ds){									
								
									isDaylightSaving = true;

								} else {
									isDaylightSaving = false;
								}
								
								// The short at 20 counts 32-byte units; for example 100 gives 3200
								// bytes. totalSize adds these up to drive the progress figure.
								totalFrameSize = Utility.swapEndian(Utility.getShort(frameHeader, 20)) * FRAME_HEADER_SIZE;
								
								totalSize += totalFrameSize; 
								
								p("CH:" + tmpCh + " Sec:" + tmpSec + " Msec:" +  tmpMsec + " Flags:" + tmpFlags + " totalFrameSize:" + totalFrameSize );
								
								// A channel whose group has no ArchiveInfo, such as channel 20
								// when only one group was allocated, ends the download without
								// closing or deleting the file.
								if (getGroupIndex(tmpCh) >= info.length) {
									p("Channel out of range: " + tmpCh);
									return;
								}

								
								index = getGroupIndex(tmpCh);													
								
								
								// A block is flushed when the frame would not fit with room for
								// the 512-byte header. Example: framePos 15,700,000 plus frame
								// 30,000 plus 512 gives 15,730,512, which is over 15,728,640, so a
								// flush happens and the frame opens the next block.
								if (isDaylightSaving || (totalFrameSize + info[index].framePos + VBLOCK_HEADER_SIZE) > VBLOCK_DATA_SIZE) {
									
									// The group byte at 1 and the camera map at 2 are written
									// after the 4-byte type at 0, so they replace bytes 1 to 3 of
									// that int.
									Utility.putInt(BLOCK_TYPE.MH_TYPE_VIDEO, info[index].miniHeader, 0);
									Utility.putByte(index, info[index].miniHeader, 1);
									Utility.putShort(info[index].camMap, info[index].miniHeader, 2);
									Utility.putInt(info[index].startTime, info[index].miniHeader, 4);
									Utility.putInt(info[index].endTime, info[index].miniHeader, 8);
									
									// The mini header is copied both to the start of the block
									// header and to slot blockNum of the list written at the end
									// of the file part.
									System.arraycopy(info[index].miniHeader, 0, info[index].vBlockHeader, 0, MINI_HEADER_SIZE);
									System.arraycopy(info[index].miniHeader, 0, miniHeaderList[blockNum], 0, MINI_HEADER_SIZE);
									
									Utility.putInt(VDISK_BH_MARKER, info[index].vBlockHeader, 16);
									Utility.putInt(info[index].iFrameNum, info[index].vBlockHeader, 20);
									Utility.putInt(info[index].pFrameNum, info[index].vBlockHeader, 24);
									Utility.putInt(info[index].flags, info[index].vBlockHeader, 28);									
									Utility.putShort((short)IFRAME_INFO_SECTORS, info[index].vBlockHeader, 32);
									Utility.putShort((short)PFRAME_INFO_SECTORS, info[index].vBlockHeader, 34);									
									Utility.putInt(info[index].framePos, info[index].vBlockHeader, 46);
									
									// The tables and the header are placed in the last 1 MiB of
									// the block buffer, at offsets that fit together exactly,
									// right after the frame data area.
									System.arraycopy(info[index].iFrameInfo, 0, info[index].blockBuf, VBLOCK_IFINFO_OFFSET, IFRAME_INFO_BLOCK_SIZE);
									System.arraycopy(info[index].pFrameInfo, 0, info[index].blockBuf, VBLOCK_PFINFO_OFFSET, PFRAME_INFO_BLOCK_SIZE);
									System.arraycopy(info[index].vBlockHeader, 0, info[index].blockBuf, VBLOCK_HEADER_OFFSET, VBLOCK_HEADER_SIZE);
									
									blockNum++;

									// Reset clears only the counters and framePos; blockBuf still
									// holds the block when it is written on the next line, and is
									// zeroed only afterwards.
									info[index].Reset();
	
									// The whole 16 MiB buffer is written whatever framePos is.
									// Every block therefore has VBLOCK_SIZE bytes, which the
									// header's start_of_mhs value of blockNum × VBLOCK_SIZE
									// assumes.
									writeToFile(info[index].blockBuf, 0, info[index].blockBuf.length, false);											
									
									Arrays.fill(info[index].miniHeader, (byte)0x00);
									Arrays.fill(info[index].iFrameInfo, (byte)0x00);
									Arrays.fill(info[index].pFrameInfo, (byte)0x00);
									Arrays.fill(info[index].blockBuf, (byte)0x00);
									
									//write miniheader at file split..
									if (isDaylightSaving || blockNum  == FILE_MAX_BLOCK_NUMBER) {
									
										for (int i = 0; i < miniHeaderList.length; i++) {
											
											writeToFile(miniHeaderList[i], 0, MINI_HEADER_SIZE, false);

											Arrays.fill(miniHeaderList[i], (byte)0x00);
										}
										
										Utility.putInt(actualCamMap, m_FileHeaderBuf, 28);
										Utility.putByte((byte)0x02, m_FileHeaderBuf, 34);
										Utility.putByte((byte)0x01, m_FileHeaderBuf, 35);
										Utility.putByte((byte)Endian.Little, m_FileHeaderBuf, 46);
										Utility.putInt(blockNum, m_FileHeaderBuf, 112);
										Utility.putLong(blockNum*VBLOCK_SIZE, m_FileHeaderBuf, 116);
										Utility.putLong(0x00, m_FileHeaderBuf, 124);
										Utility.putInt(0x04, m_FileHeaderBuf, 132);
										Utility.putInt(ARCHIVE_MH_SIZE, m_FileHeaderBuf, 136);
										Utility.putInt(VBLOCK_SIZE, m_FileHeaderBuf, 140);									
										Utility.putInt(fileStartTime, m_FileHeaderBuf, 176);
										Utility.putInt(fileEndTime, m_FileHeaderBuf, 180);
										// The previous frame's daylight-saving byte is stored,
										// because the part being closed was recorded under it; the
										// current frame goes to the new part.
										Utility.putByte(pre_tz_ds, m_FileHeaderBuf, 185);										
									
										writeToFile(m_FileHeaderBuf, 0, m_FileHeaderBuf.length, true);										
										
										blockNum = 0;
									
										fileStartTime = 0;
										fileEndTime = 0;
										
										// Example: base name "main_x" gives "main_x_1.avr" for the
										// first split. An existing file of that name is deleted,
										// and writeToFile creates the file again on its next
										// write.
										String fileName = m_FileName + "_" + (++m_SplitFileCount) + AVR_EXTENSION;
										
										 m_File = new File(m_FileParent, fileName);										
										
										if (!m_File.exists()) {
											m_File.getParentFile().mkdirs();  
											try {
												m_File.createNewFile();
											} catch (IOException e) {
												
												e.printStackTrace();
												
											}
										} else {
											m_File.delete();
										}
										
									}

								}

								// Remembered so the next frame header can be compared with this
								// one.
								pre_tz_ds = tz_ds;
								
								// The group bitmap uses the channel within its group (channel 18
								// sets bit 2), while actualCamMap uses the full number (channel 18
								// sets bit 18). actualCamMap is stored at file header offset 28.
								info[index].camMap |= (0x01 << (tmpCh%LOCAL_CHANNEL));
								
								actualCamMap |= (0x01 << (tmpCh));
								
								// The block's start time comes from its first frame after a Reset,
								// and its end time from the latest frame.
								if (info[index].isFirstFrame) {
									info[index].startTime = tmpSec;
									info[index].isFirstFrame = false;
								}
								
								info[index].endTime = tmpSec;
								
								if ((tmpFlags & FH_I_FRAME) > 0) //video frame type I-Frame
								{
									// Zero means unset, so the first I-frame of the block becomes
									// the base for the relative seconds in each entry.
									if (info[index].firstIFrameSec == 0) {
										info[index].firstIFrameSec = tmpSec;
									}
									
									int offSet = info[index].iFrameNum * IFRAME_INFO_SIZE;
									Utility.putByte(tmpCh, info[index].iFrameInfo, offSet + 12);
									Utility.putShort(tmpFlags, info[index].iFrameInfo, offSet + 14);
									Utility.putShort((short)(tmpSec - info[index].firstIFrameSec), info[index].iFrameInfo, offSet);
									Utility.putShort(tmpMsec, info[index].iFrameInfo, offSet + 2);
									Utility.putInt(info[index].framePos/FRAME_HEADER_SIZE, info[index].iFrameInfo, offSet + 4);
									Utility.putInt(totalFrameSize/FRAME_HEADER_SIZE, info[index].iFrameInfo, offSet + 8);
									
									info[index].iFrameNum++;									
								}
								else
								{
									// P entry: frame position in 32-byte units at 0, channel at 4,
									// flags at 6.
									int offSet = info[index].pFrameNum * PFRAME_INFO_SIZE;
									
									Utility.putByte(tmpCh, info[index].pFrameInfo, offSet + 4);
									Utility.putShort(tmpFlags, info[index].pFrameInfo, offSet + 6); 
									Utility.putInt(info[index].framePos/FRAME_HEADER_SIZE, info[index].pFrameInfo, offSet);
									
									info[index].pFrameNum++;
									
								}
								
								// The first frame of a part sets the start; later frames move the
								// end. With a single frame the end stays 0.
								if (fileStartTime == 0) {
									fileStartTime = tmpSec;
								} else {
									fileEndTime = tmpSec;
								}
								
								
								info[index].flags |= 0x7fff;    //Flags for channel
								
								// The frame header is stored in the block just before the body,
								// which the payload state then appends at the advanced framePos.
								System.arraycopy(frameHeader, 0, info[index].blockBuf, info[index].framePos, FRAME_HEADER_SIZE);
								
									info[index].framePos += FRAME_HEADER_SIZE;
								
								status = EnumData.ArchiveStatus.FrameBody;
								
							}
							//MetaData
							else if (marker == VDISK_MD_MARKER)
							{
								// Meta header fields: channel at 4, total size at 6, flags at 8,
								// seconds at 10, milliseconds at 14.
								byte tmpCh = Utility.getByte(frameHeader, 4);										
								int tmpSec = Utility.getInt(frameHeader, 10);
								short tmpMsec = Utility.getShort(frameHeader, 14);
								short tmpFlags = Utility.getShort(frameHeader, 8);
								short tmpTotalSize = Utility.getShort(frameHeader, 6);
								
								if (getGroupIndex(tmpCh) >= info.length) {
									p("Channel out of range: " + tmpCh);
									return;
								}
								
								index = getGroupIndex(tmpCh);															
								
								// A meta block is flushed when the meta frame would pass the 15
								// MiB data area that ends where the meta table starts.
								if (tmpTotalSize + info[index].framePos > MBLOCK_DATA_SIZE) {
										
									Utility.putInt(BLOCK_TYPE.MH_TYPE_META, info[index].miniHeader, 0);
									Utility.putByte(index, info[index].miniHeader, 1);
									Utility.putShort(info[index].camMap, info[index].miniHeader, 2);
									Utility.putInt(info[index].startTime, info[index].miniHeader, 4);
									Utility.putInt(info[index].endTime, info[index].miniHeader, 8);
									
									Utility.putInt(VDISK_MD_MARKER, info[index].mBlockHeader, 16);	
									Utility.putInt(info[index].mFrameNum, info[index].mBlockHeader, 20);																		
									Utility.putInt(info[index].flags, info[index].mBlockHeader, 144);
									
									// The meta table and header fill the last 1 MiB of the block,
									// as computed at MBLOCK_META_INFO_OFFSET.
									System.arraycopy(info[index].mFrameInfo, 0, info[index].blockBuf, MBLOCK_META_INFO_OFFSET, META_INFO_BLOCK_SIZE);
									System.arraycopy(info[index].mBlockHeader, 0, info[index].blockBuf, MBLOCK_HEADER_OFFSET, MBLOCK_HEADER_SIZE);
									
									blockNum++;
									
									info[index].Reset();

									writeToFile(info[index].blockBuf, 0, info[index].blockBuf.length, false);											
									
									Arrays.fill(info[index].miniHeader, (byte)0x00);
									Arrays.fill(info[index].mFrameInfo, (byte)0x00);									
									Arrays.fill(info[index].blockBuf, (byte)0x00);
										
								}	
									
								info[index].camMap |= (0x01 << (tmpCh%LOCAL_CHANNEL));
								
								if (info[index].isFirstFrame) {
									
									info[index].startTime = tmpSec;
									info[index].isFirstFrame = false;
									
								}
								
									
								// As for I-frames, the first meta frame of the block sets the base
								// second for the relative times in the entries.
								if (info[index].firstIFrameSec == 0) {
									info[index].firstIFrameSec = tmpSec;									
								}
								
								// Meta entry: relative seconds at 0, milliseconds at 2, channel at
								// 12, flags at 14.
								int offSet = info[index].mFrameNum * META_INFO_SIZE;
								Utility.putByte(tmpCh, info[index].mFrameInfo, offSet + 12);						
								Utility.putShort(tmpFlags, info[index].mFrameInfo, offSet + 14);												
								Utility.putShort((short)(tmpSec - info[index].firstIFrameSec), info[index].mFrameInfo, offSet);								
								Utility.putShort(tmpMsec, info[index].mFrameInfo, offSet + 2);
								
								info[index].flags |= 0x7fff;    //Flags for channel							
								info[index].mFrameNum++;
								
								System.arraycopy(frameHeader, 0, info[index].blockBuf, info[index].framePos, FRAME_HEADER_SIZE);
									
								
								info[index].framePos += FRAME_HEADER_SIZE;
										
								status = EnumData.ArchiveStatus.FrameBody;										
							}
						}
						
						
						// Reads the video payload, then any meta payload, directly into the
						// current group's block buffer at framePos. framePos advances by each
						// partial read, so the data stays contiguous.
						if (status == EnumData.ArchiveStatus.FrameBody) {
							
							receiveOffset = 0x00;
							
							if (videoLength > 0) {								
								
								// Refuses any payload that would run past the 16 MiB buffer, and
								// ends the download without cleanup instead of reading out of
								// bounds.
								if (videoLength > info[index].blockBuf.length - info[index].framePos) {
									p("Frame length exceeds block buffer: " + videoLength);
									return;
								}
								
								receiveSize = videoLength;
								
								while ((actualSize = in.read(info[index].blockBuf, info[index].framePos, receiveSize)) != -1) {
									
									receiveSize -= actualSize;
									receiveOffset += actualSize;										
									
									info[index].framePos += actualSize;
										
									p("FrameBody actualSize size:" + actualSize + " totalRecv:" + receiveOffset + " frame size:" + videoLength + " index:" + index);
									
									if (receiveSize == 0) {
										break;
									}
									
								}
								
								// frameIndex counts frames whose last packet has arrived.
								if (isFrameEnd)	{
									
									info[index].frameIndex++;
								}
								
								status = EnumData.ArchiveStatus.PacketHeader;
									
							}								

							if (metaLength > 0) {								
								
								if (metaLength > info[index].blockBuf.length - info[index].framePos) {
									p("Meta length exceeds block buffer: " + metaLength);
									return;
								}
								
								receiveSize = metaLength;
								
								while ((actualSize = in.read(info[index].blockBuf, info[index].framePos, receiveSize)) != -1) {
									
									receiveSize -= actualSize;
									receiveOffset += actualSize;										
									
									info[index].framePos += actualSize;
											
									if (receiveSize == 0) {
										break;
									}
									
								}
								
								if (isFrameEnd)	{
									
									info[index].frameIndex++;
								}
								
								status = EnumData.ArchiveStatus.PacketHeader;									
							}
							
							// a packet with no payload left ends here too
							status = EnumData.ArchiveStatus.PacketHeader;
												

			                // totalSize counts bytes announced by frame headers. Example:
			                // 52,428,800 bytes is 50 MiB, and against a queried size of 100 that
			                // gives 50. The progress update is sent only when the percentage
			                // changes.
			                preProgress = (int)((totalSize/size_1mb/m_FileSize)*100);
			                if (curProgress != preProgress) {
			                	curProgress = preProgress;
			                	UpdateArchiveProgress(curProgress);
			                }								

							// At the end of the archive, each group still holding data is flushed
							// as a final block. indexLast can be set only by a bit of 16 or
							// higher, which also made the array two groups long, so info[1] exists
							// whenever it is used.
							if (archiveFlag == PACKET_TYPE.ArchiveEnd) {
								
								p("Archive END");
								p("Archive indexFirst = " + indexFirst);
								p("Archive indexLast = " + indexLast);
								
								try {
									
									if(indexFirst) {
										Utility.putInt(BLOCK_TYPE.MH_TYPE_VIDEO, info[0].miniHeader, 0);
										Utility.putByte((byte) 0x00, info[0].miniHeader, 1);
										Utility.putShort(info[0].camMap, info[0].miniHeader, 2);
										Utility.putInt(info[0].startTime, info[0].miniHeader, 4);
										Utility.putInt(info[0].endTime, info[0].miniHeader, 8);
										
										System.arraycopy(info[0].miniHeader, 0, info[0].vBlockHeader, 0, MINI_HEADER_SIZE);
										System.arraycopy(info[0].miniHeader, 0, miniHeaderList[blockNum], 0, MINI_HEADER_SIZE);
										
										Utility.putInt(VDISK_BH_MARKER, info[0].vBlockHeader, 16);
										Utility.putInt(info[0].iFrameNum, info[0].vBlockHeader, 20);
										Utility.putInt(info[0].pFrameNum, info[0].vBlockHeader, 24);
										Utility.putInt(info[0].flags, info[0].vBlockHeader, 28);									
										Utility.putShort((short)IFRAME_INFO_SECTORS, info[0].vBlockHeader, 32);
										Utility.putShort((short)PFRAME_INFO_SECTORS, info[0].vBlockHeader, 34);										
										Utility.putInt(info[0].framePos, info[0].vBlockHeader, 46);
										
										System.arraycopy(info[0].iFrameInfo, 0, info[0].blockBuf, VBLOCK_IFINFO_OFFSET, IFRAME_INFO_BLOCK_SIZE);
										System.arraycopy(info[0].pFrameInfo, 0, info[0].blockBuf, VBLOCK_PFINFO_OFFSET, PFRAME_INFO_BLOCK_SIZE);
										System.arraycopy(info[0].vBlockHeader, 0, info[0].blockBuf, VBLOCK_HEADER_OFFSET, VBLOCK_HEADER_SIZE);
										
										blockNum++;

										info[0].Reset();
										
										p("writeToFile Archive END !!");
										writeToFile(info[0].blockBuf, 0, info[0].blockBuf.length, false);											
										
										Arrays.fill(info[0].miniHeader, (byte)0x00);
										Arrays.fill(info[0].iFrameInfo, (byte)0x00);
										Arrays.fill(info[0].pFrameInfo, (byte)0x00);
										Arrays.fill(info[0].blockBuf, (byte)0x00);			
										
										indexFirst = false;
									}
									
								
									if(indexLast) {
										Utility.putInt(BLOCK_TYPE.MH_TYPE_VIDEO, info[1].miniHeader, 0);
										Utility.putByte((byte) 0x01, info[1].miniHeader, 1);
										Utility.putShort(info[1].camMap, info[1].miniHeader, 2);
										Utility.putInt(info[1].startTime, info[1].miniHeader, 4);
										Utility.putInt(info[1].endTime, info[1].miniHeader, 8);
										
										System.arraycopy(info[1].miniHeader, 0, info[1].vBlockHeader, 0, MINI_HEADER_SIZE);
										System.arraycopy(info[1].miniHeader, 0, miniHeaderList[blockNum], 0, MINI_HEADER_SIZE);
										
										Utility.putInt(VDISK_BH_MARKER, info[1].vBlockHeader, 16);
										Utility.putInt(info[1].iFrameNum, info[1].vBlockHeader, 20);
										Utility.putInt(info[1].pFrameNum, info[1].vBlockHeader, 24);
										Utility.putInt(info[1].flags, info[1].vBlockHeader, 28);									
										Utility.putShort((short)IFRAME_INFO_SECTORS, info[1].vBlockHeader, 32);
										Utility.putShort((short)PFRAME_INFO_SECTORS, info[1].vBlockHeader, 34);										
										Utility.putInt(info[1].framePos, info[1].vBlockHeader, 46);
										
										System.arraycopy(info[1].iFrameInfo, 0, info[1].blockBuf, VBLOCK_IFINFO_OFFSET, IFRAME_INFO_BLOCK_SIZE);
										System.arraycopy(info[1].pFrameInfo, 0, info[1].blockBuf, VBLOCK_PFINFO_OFFSET, PFRAME_INFO_BLOCK_SIZE);
										System.arraycopy(info[1].vBlockHeader, 0, info[1].blockBuf, VBLOCK_HEADER_OFFSET, VBLOCK_HEADER_SIZE);
										
										blockNum++;

										info[1].Reset();
										
										p("writeToFile Archive END !!");
										writeToFile(info[1].blockBuf, 0, info[1].blockBuf.length, false);											
										
										Arrays.fill(info[1].miniHeader, (byte)0x00);
										Arrays.fill(info[1].iFrameInfo, (byte)0x00);
										Arrays.fill(info[1].pFrameInfo, (byte)0x00);
										Arrays.fill(info[1].blockBuf, (byte)0x00);
										
										indexLast = false;
									}						
								
									p("writeToFile mini-list Archive END !!");
									
									// All 128 slots are written, unused ones still zero, so the
									// list always takes 2048 bytes before the header.
									for (int i = 0; i < miniHeaderList.length; i++) {
										writeToFile(miniHeaderList[i], 0, MINI_HEADER_SIZE, false);
									}	
									
									p("writeToFile mini-list Archive == END");
									
									Utility.putInt(actualCamMap, m_FileHeaderBuf, 28);
									Utility.putByte((byte)0x02, m_FileHeaderBuf, 34);
									Utility.putByte((byte)0x01, m_FileHeaderBuf, 35);
									Utility.putByte((byte)Endian.Little, m_FileHeaderBuf, 46);
									
									Utility.putInt(blockNum, m_FileHeaderBuf, 112);
									Utility.putLong(blockNum*VBLOCK_SIZE, m_FileHeaderBuf, 116);
									Utility.putLong(0x00, m_FileHeaderBuf, 124);
									Utility.putInt(0x04, m_FileHeaderBuf, 132);
									Utility.putInt(ARCHIVE_MH_SIZE, m_FileHeaderBuf, 136);
									Utility.putInt(VBLOCK_SIZE, m_FileHeaderBuf, 140);								
									
									p("fileStartTime:" + fileStartTime + " fileEndTime:" + fileEndTime );
									Utility.putInt(fileStartTime, m_FileHeaderBuf, 176);
									Utility.putInt(fileEndTime, m_FileHeaderBuf, 180);
									// The final header takes the time zone offset and
									// daylight-saving byte of the last frame received.
									Utility.putByte(tz_offset, m_FileHeaderBuf, 184);
									Utility.putByte(tz_ds, m_FileHeaderBuf, 185);
									
									
									p("writeToFile m_FileHeaderBuf Archive END !!");
									writeToFile(m_FileHeaderBuf, 0, m_FileHeaderBuf.length, true);
									
									// a file that could not be written is not reported as done
									if (m_isCancel) {
										continue;
									}
									
									//report the remaining progress up to 100%
									int fakeProgress = curProgress + 1;					
									
									for(int i = fakeProgress; i <= 100; i++) {
										Thread.sleep(50);
										UpdateArchiveProgress(i);
									}
									
									return;
									
								} catch (Exception ex) {
									
									p("Archive End Exception:" + ex.getMessage() + " stack:" + ex.getStackTrace().toString());
									return;
									
								}
							}							
						}						
						
					}
					
				}
				
			}

		} catch (ClientProtocolException e) {
			
			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		} catch (Exception e){
			
			p("Exception: " + e.getMessage());
			
		}
	}
	
	
	
	/**
	 * Progress values and status codes both go through this one callback into the view.
	 */
	private void UpdateArchiveProgress(int progress) {
		
		mMultiView.UpdateArchiveProgress(progress);
		
	}
	
	private void UpdateArchivePath(String path) {
		
		mMultiView.UpdateArchivePath(path);
		
	}
	
	/**
	 * Appends bytes to the current part. Data is staged in a ByteArrayOutputStream that is written
	 * out and reset on every call, so nothing stays buffered between calls. isClose closes and
	 * drops both streams, so the next call opens a new FileOutputStream on whatever m_File names
	 * by then.
	 */
	private void writeToFile(byte[] bytes, int offset, int len, boolean isClose) {
		try {
			
			if (m_File == null)
			{
				return;
			}
			
			if (m_bos == null) {
				m_bos = new ByteArrayOutputStream();
			}
			
			if (m_fos == null) {
				// Opening replaces any existing content, so the first write to each part starts an
				// empty file.
				m_fos = new FileOutputStream( m_File.getPath() );				
			}

			m_bos.write(bytes, offset, len);

			m_bos.writeTo(m_fos);
			m_bos.reset();
			
			if (isClose) {
				m_bos.close();
				m_fos.close();
				
				m_bos = null;
				m_fos = null;
				
			}
			

		} catch (IOException e) {
			p("write To File IOException: " + e.getMessage());
			// An I/O failure marks the download cancelled; the body loop then deletes the part at
			// its next check.
			StopArchive();
		}
	}
	
	// an archive that cannot be finished ends as a cancelled one, and the page is told so
	private void StopArchive() {
		if (!m_isCancel) {
			m_isCancel = true;
			UpdateArchiveProgress(EnumData.ProgressStatus.GetEnumValue(EnumData.ProgressStatus.CancelArchive));
		}
	}
	
	/**
	 * When byte 46 marks little-endian, swaps every numeric header field in place and then marks
	 * the buffer big-endian, so running it twice has no further effect.
	 */
	private void swapFileHeaderEndian() {
		
		if (Utility.getByte(m_FileHeaderBuf, 46) == Endian.Little)	{			
			/*here do swap the endian*/
			Utility.putInt(Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 0) ), m_FileHeaderBuf, 0); 
			Utility.putInt(Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 4) ), m_FileHeaderBuf, 4);
			Utility.putInt(Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 8) ), m_FileHeaderBuf, 8);
			Utility.putInt(Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 12) ), m_FileHeaderBuf, 12);
			Utility.putInt(Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 16) ), m_FileHeaderBuf, 16);
			Utility.putShort(Utility.swapEndian( Utility.getShort(m_FileHeaderBuf, 20) ), m_FileHeaderBuf, 20);
			Utility.putShort(Utility.swapEndian( Utility.getShort(m_FileHeaderBuf, 22) ), m_FileHeaderBuf, 22);
			Utility.putInt(Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 24) ), m_FileHeaderBuf, 24);
			Utility.putInt(Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 28) ), m_FileHeaderBuf, 28);
			Utility.putInt(Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 112) ), m_FileHeaderBuf, 112);
			Utility.putLong(Utility.swapEndian( Utility.getLong(m_FileHeaderBuf, 116) ), m_FileHeaderBuf, 116);
			Utility.putLong(Utility.swapEndian( Utility.getLong(m_FileHeaderBuf, 124) ), m_FileHeaderBuf, 124);
			Utility.putInt(Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 132) ), m_FileHeaderBuf, 132);
			Utility.putInt(Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 136) ), m_FileHeaderBuf, 136);
			Utility.putInt(Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 140) ), m_FileHeaderBuf, 140);
			Utility.putLong(Utility.swapEndian( Utility.getLong(m_FileHeaderBuf, 144) ), m_FileHeaderBuf, 144);
			Utility.putInt(Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 152) ), m_FileHeaderBuf, 152);
			Utility.putLong(Utility.swapEndian( Utility.getLong(m_FileHeaderBuf, 156) ), m_FileHeaderBuf, 156);
			Utility.putLong(Utility.swapEndian( Utility.getLong(m_FileHeaderBuf, 164) ), m_FileHeaderBuf, 164);
			Utility.putInt(Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 172) ), m_FileHeaderBuf, 172);
			Utility.putInt(Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 176) ), m_FileHeaderBuf, 176);
			Utility.putInt(Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 180) ), m_FileHeaderBuf, 180);
			Utility.putShort(Utility.swapEndian( Utility.getShort(m_FileHeaderBuf, 186) ), m_FileHeaderBuf, 186);
			Utility.putByte((byte)Endian.Big, m_FileHeaderBuf, 46);
		}	
		
	}
	
	/**
	 * Decodes m_FileHeaderBuf into m_fileHeader, swapping each field when byte 46 marks
	 * little-endian and reading it as-is otherwise. m_fileHeader must already exist, as created in
	 * getFileHeader.
	 */
	private void setFileHeaderInfo() {
		if (Utility.getByte(m_FileHeaderBuf, 46) == Endian.Little)	{		
			//setfile header information
			
			m_fileHeader.marker = Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 0) ); 
			m_fileHeader.version = Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 4) );
			m_fileHeader.brand = Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 8) );
			m_fileHeader.product = Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 12) );
			m_fileHeader.model = Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 16) );
			m_fileHeader.local_channels = Utility.swapEndian( Utility.getShort(m_FileHeaderBuf, 20) );
			m_fileHeader.ip_channels =  Utility.swapEndian( Utility.getShort(m_FileHeaderBuf, 22) );
			m_fileHeader.fw_version = Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 24) );
			m_fileHeader.camera_map = Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 28) );
			
			m_fileHeader.block_number = Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 112) );
			m_fileHeader.start_of_mhs =  Utility.swapEndian( Utility.getLong(m_FileHeaderBuf, 116) );
			m_fileHeader.start_of_mhs_spare = Utility.swapEndian( Utility.getLong(m_FileHeaderBuf, 124) );
			m_fileHeader.miniheader_sectors =  Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 132) );
			m_fileHeader.miniheader_size =  Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 136) );
			m_fileHeader.block_size =  Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 140) );
			m_fileHeader.start_of_log =  Utility.swapEndian( Utility.getLong(m_FileHeaderBuf, 144) );
			m_fileHeader.log_size = Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 152) );

			m_fileHeader.start_of_data =  Utility.swapEndian( Utility.getLong(m_FileHeaderBuf, 156) );
			m_fileHeader.start_of_userdata = Utility.swapEndian( Utility.getLong(m_FileHeaderBuf, 164) );
			m_fileHeader.userdata_size =  Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 172) );

			m_fileHeader.start_time =  Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 176) );
			m_fileHeader.end_time =  Utility.swapEndian( Utility.getInt(m_FileHeaderBuf, 180) );
			
			m_fileHeader.spare1 =  Utility.swapEndian( Utility.getShort(m_FileHeaderBuf, 186) );
			m_fileHeader.little_endian = 0;
		}	
		else
		{
			m_fileHeader.marker = Utility.getInt(m_FileHeaderBuf, 0); 
			m_fileHeader.version = Utility.getInt(m_FileHeaderBuf, 4);
			m_fileHeader.brand = Utility.getInt(m_FileHeaderBuf, 8);
			m_fileHeader.product = Utility.getInt(m_FileHeaderBuf, 12);
			m_fileHeader.model = Utility.getInt(m_FileHeaderBuf, 16);
			m_fileHeader.local_channels = Utility.getShort(m_FileHeaderBuf, 20);
			m_fileHeader.ip_channels =  Utility.getShort(m_FileHeaderBuf, 22);
			m_fileHeader.fw_version = Utility.getInt(m_FileHeaderBuf, 24);
			m_fileHeader.camera_map = Utility.getInt(m_FileHeaderBuf, 28);
			
			m_fileHeader.block_number = Utility.getInt(m_FileHeaderBuf, 112);
			m_fileHeader.start_of_mhs =  Utility.getLong(m_FileHeaderBuf, 116);
			m_fileHeader.start_of_mhs_spare = Utility.getLong(m_FileHeaderBuf, 124);
			m_fileHeader.miniheader_sectors =  Utility.getInt(m_FileHeaderBuf, 132);
			m_fileHeader.miniheader_size =  Utility.getInt(m_FileHeaderBuf, 136);
			m_fileHeader.block_size =  Utility.getInt(m_FileHeaderBuf, 140);
			m_fileHeader.start_of_log =  Utility.getLong(m_FileHeaderBuf, 144);
			m_fileHeader.log_size = Utility.getInt(m_FileHeaderBuf, 152);	
			
			m_fileHeader.start_of_data =  Utility.getLong(m_FileHeaderBuf, 156);
			m_fileHeader.start_of_userdata = Utility.getLong(m_FileHeaderBuf, 164);
			m_fileHeader.userdata_size =  Utility.getInt(m_FileHeaderBuf, 172);
			 
			m_fileHeader.start_time = Utility.getInt(m_FileHeaderBuf, 176);
			m_fileHeader.end_time = Utility.getInt(m_FileHeaderBuf, 180);
			
			m_fileHeader.spare1 =  Utility.getShort(m_FileHeaderBuf, 186);
			m_fileHeader.little_endian = 0;
		}		
	}
	
	/**
	 * All logging goes to standard output.
	 */
	private void p(String str) {
		System.out.println(str);
	}
	
	/**
	 * Prints every decoded header field; it shows meaningful values only after setFileHeaderInfo
	 * has filled m_fileHeader.
	 */
	private void pFileInfo() {
		
		p("============ m_fileHeader ==========");
		p("marker = " +m_fileHeader.marker);
		p("version = " +m_fileHeader.version);
		p("brand = " +m_fileHeader.brand);
		p("product = " +m_fileHeader.product);
		p("model = " +m_fileHeader.model);
		p("local_channels = " +m_fileHeader.local_channels);
		p("ip_channels = " +m_fileHeader.ip_channels);
		p("fw_version = " +m_fileHeader.fw_version);
		p("camera_map = " +m_fileHeader.camera_map);
		p("date_format = " +m_fileHeader.date_format);
		p("time_format = " +m_fileHeader.time_format);
		p("archive_type = " + m_fileHeader.archive_type);
		p("meta = " +m_fileHeader.meta);
		p("unicode = " +m_fileHeader.unicode);
		p("little_endian = " +m_fileHeader.little_endian);
		p("av_format = " +m_fileHeader.av_format);
		p("block_number = " +m_fileHeader.block_number);
		p("start_of_mhs = " +m_fileHeader.start_of_mhs);
		p("start_of_mhs_spare = " +m_fileHeader.start_of_mhs_spare);
		p("miniheader_sectors = " +m_fileHeader.miniheader_sectors);
		p("miniheader_size = " +m_fileHeader.miniheader_size);
		p("block_size = " +m_fileHeader.block_size);
		p("start_of_log = " +m_fileHeader.start_of_log);
		p("log_size = " + m_fileHeader.log_size);
		p("start_of_data = " +m_fileHeader.start_of_data);
		p("start_of_userdata = " +m_fileHeader.start_of_userdata);
		p("userdata_size = " +m_fileHeader.userdata_size);
		
		p("start_time = " +m_fileHeader.start_time);
		p("end_time = " +m_fileHeader.end_time);
		
		p("============ m_fileHeader ==========");
	}
	
	/**
	 * Runs the whole single download on its own thread, so the dialogs, network waits and file
	 * writes do not block the caller that built the Archive.
	 */
	private class ArchiveThread extends Thread {		
		
		public ArchiveThread () {
			
		}
		
		public void run() {
			
			StartArchive();	
			
			// Only sets the interrupt flag on this finishing thread; the download is already over
			// by then.
			this.interrupt();			
		}
		
	}	
	
	private class MultipleArchiveThread extends Thread {		
		
		public MultipleArchiveThread () {
			
		}
		
		public void run() {
			
			StartMultipleArchive();	
			
			this.interrupt();			
		}
		
	}


	 /**
	  * Assembly state for one 16-channel group: the block being filled, its index tables, counters
	  * and time range. getFileBody keeps one per group and reuses it after each flush.
	  */
	 public class ArchiveInfo {
		//buffers
		byte [] blockBuf = new byte[BLOCK_SIZE];
		byte [] miniHeader = new byte[MINI_HEADER_SIZE];
		byte [] vBlockHeader = null;
		byte [] iFrameInfo = null;
		byte [] pFrameInfo = null;
		byte [] mFrameHeader = null;
		byte [] mBlockHeader = null;
		byte [] mFrameInfo = null;
		
		
		boolean isFirstFrame = true;
		
		public int iFrameNum = 0x00;
		public int pFrameNum = 0x00;
		public int mFrameNum = 0x00;
		public int firstIFrameSec = 0x00;
		public int startTime = 0x00;
		public int endTime = 0x00;
		public short flags = 0x00;
		public int frameIndex = 0x00;
		/**
		 * Write position inside blockBuf; it is the used byte count that the flush test and the
		 * payload bounds check rely on.
		 */
		public int framePos = 0x00;
		
		/**
		 * Bits are channel numbers within the group (0–15), so a short holds them all.
		 */
		public short camMap = 0x00;
		public byte group = 0x00;
		
		
		ArchiveInfo(){
			
		}
		
		/**
		 * Allocates only the tables the archive type needs: video tables for Video, meta tables
		 * for Meta, both for VideoAndMeta, and none for any other type.
		 */
		ArchiveInfo(EnumData.AR_TYPE type){
			
			switch(type){
			
			case Video:				
				
				vBlockHeader = new byte[VBLOCK_HEADER_SIZE];
				iFrameInfo = new byte[IFRAME_INFO_BLOCK_SIZE];				
				pFrameInfo = new byte[PFRAME_INFO_BLOCK_SIZE];
				
				p("ARVHIVE TYPE: VIDEO");
				
				break;
				
			case Meta:
				
				mFrameHeader = new byte[FRAME_HEADER_SIZE];
				mBlockHeader = new byte[MBLOCK_HEADER_SIZE];
				mFrameInfo = new byte[META_INFO_BLOCK_SIZE];
				
				p("ARVHIVE TYPE: META");
				
				break;
				
			case VideoAndMeta:
				
				vBlockHeader = new byte[VBLOCK_HEADER_SIZE];
				iFrameInfo = new byte[IFRAME_INFO_BLOCK_SIZE];				
				pFrameInfo = new byte[PFRAME_INFO_BLOCK_SIZE];
				mFrameHeader = new byte[FRAME_HEADER_SIZE];
				mBlockHeader = new byte[MBLOCK_HEADER_SIZE];
				mFrameInfo = new byte[META_INFO_BLOCK_SIZE];
				
				p("ARVHIVE TYPE: VIDEO & META");
				
				break;
			default:
				break;
			}
		}
		
		/**
		 * Clears counters, times and the write position for a new block. The byte buffers are not
		 * touched here; callers zero them with Arrays.fill after writing the block.
		 */
		public void Reset() {
			
			isFirstFrame = true;
			iFrameNum = 0x00;
			pFrameNum = 0x00;
			mFrameNum = 0x00;
			firstIFrameSec = 0x00;
			startTime = 0x00;
			endTime = 0x00;
			flags = 0x00;
			frameIndex = 0x00;
			framePos = 0x00;							
			
			camMap = 0x00;
			group = 0x00;
			
			
		}
		
	}	
	
}
