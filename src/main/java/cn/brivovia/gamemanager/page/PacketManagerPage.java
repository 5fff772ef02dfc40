/*
 * Data packet manager page that lists game data packets present on storage, with icons, and lets
 * the user delete them. The first START_SCANNING_PACKET message triggers a load. Offline, cached
 * packets from the database go to PacketScanTask; online, PacketSdcardLoadTask sends a storage
 * file listing to the server and rebuilds the cache. Both tasks fill packetItems off the UI thread
 * through addPacketItem or addDownloadedPacketItem, sort it, and post a done task that builds the
 * adapter. Deletion runs through a MessageBox whose title tag holds a DeleteConfirmCallback, and
 * STOP_SCANNING_PACKET aborts the current server request.
 */
package cn.brivovia.gamemanager.page;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import cn.brivovia.game1.R;
import cn.brivovia.game1.ui.SpinningWheel;
import cn.brivovia.gamemanager.database.DatabaseManager;
import cn.brivovia.gamemanager.model.DataPacket;
import cn.brivovia.gamemanager.event.MessageListener;
import cn.brivovia.gamemanager.event.MessageType;
import cn.brivovia.gamemanager.event.PooledMessage;
import cn.brivovia.gamemanager.network.ApiClient;
import cn.brivovia.gamemanager.network.NetworkType;
import cn.brivovia.gamemanager.page.auxiliary.PacketItem;
import cn.brivovia.gamemanager.ui.DialogCallback;
import cn.brivovia.gamemanager.ui.MessageBox;
import cn.brivovia.gamemanager.ui.SpinningDialog;
import cn.brivovia.gamemanager.util.AppEnvironmentUtil;
import cn.brivovia.gamemanager.util.BitmapUtils;
import cn.brivovia.gamemanager.util.FileUtil;
import cn.brivovia.gamemanager.util.NativeUtil;
import cn.brivovia.gamemanager.util.ThreadUtil;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpPost;

public class PacketManagerPage extends BasePage implements View.OnClickListener,
		MessageListener {
	DatabaseManager dataManager;
	ListView packetListView;
	View emptyNotice;
	View noNetworkNotice;
	private Button reloadButton;
	private List packetList;
	List packetItems;
	PacketListAdapter adapter;
	SpinningDialog progressDialog;
	private MessageBox confirmDialog;
	/**
	 * Pixel width and height that both icon decoders sample bitmaps down to.
	 */
	int iconSize;

	View scanningView;
	SpinningWheel spinningWheel;
	/**
	 * Shared monitor that PacketScanTask takes when it adds installed packets to packetItems.
	 */
	static final Object lock = new Object();

	/**
	 * Ensures that only the first START_SCANNING_PACKET message starts loadPackets; later messages
	 * are ignored.
	 */
	private boolean scanStarted = false;

	/**
	 * Replaced before each server load, so STOP_SCANNING_PACKET aborts the request of the latest
	 * load; the initial instance lets abort run before any load.
	 */
	HttpPost sdcardRequest = new HttpPost();

	public PacketManagerPage(Context context) {
		super(context, R.layout.packet_manager_page);
		// Both scan messages are delivered to onMessage once they are registered here.
		eventBus.register(MessageType.START_SCANNING_PACKET, this);
		eventBus.register(MessageType.STOP_SCANNING_PACKET, this);

		initViews();
	}

	private void initViews() {
		dataManager = app.getDatabaseManager();
		packetListView = (ListView) findViewById(R.id.lvDataPacket);
		emptyNotice = findViewById(R.id.tvEmptyListNotice);
		noNetworkNotice = findViewById(R.id.llNetWorkUnavailableNotice);
		reloadButton = (Button) findViewById(R.id.btnReload);
		reloadButton.setOnClickListener(this);

		iconSize = context.getResources().getDimensionPixelSize(
				R.dimen.game_icon_width_height);

		scanningView = findViewById(R.id.llScanning);
		spinningWheel = (SpinningWheel) findViewById(R.id.spinningWheel);
	}

	/**
	 * 读取数据包
	 */
	private void loadPackets() {
		// Each load starts a new list, so items from an earlier scan are dropped rather than
		// duplicated.
		packetItems = new ArrayList();

		NetworkType st = app.getNetworkType();
		scanningView.setVisibility(View.VISIBLE);
		// Cached packets are read in both branches: offline they are the list shown, and online
		// they decide whether the cache is cleared once the server answers.
		packetList = dataManager.getCachedPackets();
		if (st == NetworkType.UNAVAILABLE) {
			showPackets(packetList);
		} else {
			loadPacketsFromServer(packetList);
		}

	}

	private void showPackets(List packets) {
		// An empty cache while offline shows the no-network notice and stops the scanning
		// indicator at once.
		if (packets.size() > 0) {
			ThreadUtil.runInBackground(new PacketScanTask(this, packets));
		} else {
			noNetworkNotice.setVisibility(View.VISIBLE);
			emptyNotice.setVisibility(View.GONE);
			packetListView.setVisibility(View.GONE);

			scanningView.setVisibility(View.GONE);
			spinningWheel.setVisibility(View.GONE);
		}
	}

	private void loadPacketsFromServer(List packets) {
		sdcardRequest = new HttpPost();
		ThreadUtil.runInBackground(new PacketSdcardLoadTask(this, packets));
	}

	/**
	 * Lists the top-level entries under each given root as "root:name;" pairs. For example,
	 * "/sdcard" holding "a" and "b" gives "/sdcard:a;/sdcard:b;". Roots that are missing or cannot
	 * be listed add nothing, so an empty result means no entries were found.
	 */
	String listSdcardFiles(String[] sdcards) {
		StringBuilder files = new StringBuilder();
		if (sdcards.length > 0) {
			String sdcard;
			for (int i = 0; i < sdcards.length; i++) {
				File dir = new File(sdcards[i]);
				if (dir.exists()) {
					sdcard = dir.getAbsolutePath();
					File[] sdcardFiles = dir.listFiles();
					// not a directory or not readable
					if (sdcardFiles == null) {
						continue;
					}
					for (int j = 0; j < sdcardFiles.length; j++) {
						files.append(sdcard).append(":")
								.append(sdcardFiles[j].getName()).append(";");
					}
				}
			}
		}
		return files.toString();
	}

	/**
	 * Any exception from the lookup, including a missing package, counts as not installed.
	 */
	boolean isPackageInstalled(String packageName) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(
					packageName, 0);
		} catch (Exception e) {
		}
		if (packageInfo != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Used for cached packets: the icon is decoded only if it already exists in the packet images
	 * dir, otherwise the item has no icon. The last PacketItem argument is 0 when the database
	 * holds a packet for the package name and 1 otherwise.
	 */
	void addPacketItem(DataPacket packet) {
		Bitmap icon = null;
		if (packet.appIconUrl != null && !"".equals(packet.appIconUrl)) {
			String path = URI.create(packet.appIconUrl).getPath();
			// The name keeps its leading slash, so it can be appended to the images dir directly;
			// for example, path "/img/a.png" gives "/a.png".
			String imageName = path.substring(path.lastIndexOf('/'));

			String imagePath = AppEnvironmentUtil.getPacketImagesDir(context)
					+ imageName;
			if (NativeUtil.fileExists(imagePath)) {
				icon = BitmapUtils.decodeSampledBitmap(imagePath, iconSize,
						iconSize);
			}
		}

		if (dataManager.getPacket(packet.pkgName) != null) {
			packetItems.add(new PacketItem(packet, icon, 0, 0));
		} else {
			packetItems.add(new PacketItem(packet, icon, 0, 1));
		}
	}

	/**
	 * Server variant of addPacketItem that tries three icon sources in order: the packet images
	 * dir, then a copy from the web images dir, then a download to the packet images path. If the
	 * download fails, the item is added without an icon.
	 */
	void addDownloadedPacketItem(DataPacket packet) {
		Bitmap icon = null;
		if (packet.appIconUrl != null && !"".equals(packet.appIconUrl)) {
			String path = URI.create(packet.appIconUrl).getPath();
			String imageName = path.substring(path.lastIndexOf('/'));
			String imagePath = AppEnvironmentUtil.getPacketImagesDir(context)
					+ imageName;
			if (NativeUtil.fileExists(imagePath)) {
				icon = BitmapUtils.decodeSampledBitmap(imagePath, iconSize,
						iconSize);

			} else {
				String sdcardImage = AppEnvironmentUtil
						.getWebImagesDir(context).getAbsolutePath()
						+ imageName;
				if (NativeUtil.fileExists(sdcardImage)) {
					// The copy lets later loads find the icon in the packet images dir directly.
					FileUtil.copyFile(sdcardImage, imagePath);
					icon = BitmapUtils.decodeSampledBitmap(imagePath, iconSize,
							iconSize);
				} else {
					// 数据包图标不在手机内
					File iconFile = new File(imagePath);
					if (ApiClient.downloadToFile(packet.appIconUrl, iconFile, null)) {
						icon = BitmapUtils.decodeSampledBitmap(imagePath,
								iconSize, iconSize);
					}
				}
			}
		}

		if (dataManager.getPacket(packet.pkgName) != null) {
			packetItems.add(new PacketItem(packet, icon, 0, 0));
		} else {
			packetItems.add(new PacketItem(packet, icon, 0, 1));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnReload:
			// The scanning view is shown before the network check and hidden again when offline,
			// so an offline reload leaves the current list as it was.
			scanningView.setVisibility(View.VISIBLE);
			NetworkType st = app.getNetworkType();
			if (st == NetworkType.UNAVAILABLE) {
				scanningView.setVisibility(View.GONE);
			} else {
				loadPackets();
			}
			break;
		// Both dialog buttons arrive here because this page is the MessageBox listener; the
		// callback comes from the title tag set in showDeleteConfirm.
		case R.id.messageBoxBtn1:
			((DialogCallback) confirmDialog.getTitleTag()).onCancel();
			confirmDialog.dismissIfShowing();
			break;
		case R.id.messageBoxBtn2:
			// The dialog is dismissed before the confirm callback runs, and that callback then
			// opens the progress dialog.
			confirmDialog.dismissIfShowing();
			((DialogCallback) confirmDialog.getTitleTag()).onConfirm();
			break;

		case R.id.btnItemDelete:
			statsManager.addStat("btn_delete`gd_sjb``");
			// The delete button's tag holds the row position as text, which showDeleteConfirm
			// parses into an adapter index.
			showDeleteConfirm(v.getTag());
			break;
		default:
			break;
		}
	}

	/**
	 * Reuses one SpinningDialog, and each call updates its text and cancel listener. Exceptions
	 * raised while showing it are printed and otherwise ignored.
	 */
	void showProgress(String text) {
		if (progressDialog == null) {
			progressDialog = new SpinningDialog((Activity) context);
		}
		try {
			progressDialog.setMessageText(text);
			progressDialog.setOnCancelListener(new ScanCancelListener(this));
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showDeleteConfirm(Object obj) {
		if (confirmDialog == null) {
			confirmDialog = new MessageBox(context, this);
		}
		confirmDialog.setTitleText("删除数据包");
		confirmDialog.setButton1Text("取消");
		confirmDialog.setButton2Text("确定");

		PacketItem item = (PacketItem) adapter.getItem(Integer.parseInt(obj
				.toString()));
		DataPacket context = dataManager.getPacket(item.info.pkgName);
		// The stronger warning is used when the item's state is 1 or the database has no packet
		// for it; otherwise the message names the app.
		if (item.state == 1 || context == null) {
			confirmDialog.setMessageText("删除数据包后游戏不能正常使用,确定删除?");
		} else {
			confirmDialog.setMessageText("确定删除" + item.info.appName + "数据包?");
		}
		// The callback travels on the dialog's title tag and is read back in onClick, carrying the
		// original row tag with it.
		confirmDialog.setTitleTag(new DeleteConfirmCallback(this, item,
				context, obj));

		confirmDialog.showWithOptions(true, false);
	}

	void showFreedSpaceToast(long freedSpace) {
		// Zero or negative freed space shows no toast.
		if (freedSpace > 0) {
			app.showShortToast("删除成功，已为您节省"
					+ FileUtil.formatSize(freedSpace) + "空间");
		}
	}

	@Override
	public void onMessage(PooledMessage msg) {
		switch (msg.type) {
		case START_SCANNING_PACKET:
			if (!scanStarted) {
				scanStarted = true;
				loadPackets();
			}
			break;
		case STOP_SCANNING_PACKET:
			// Aborts the request object of the latest server load.
			sdcardRequest.abort();
			break;
		default:
			break;
		}
	}

	@Override
	public void onTitleClick() {
		super.onTitleClick();
		packetListView.scrollTo(0, 0);
	}

	@Override
	public void onDestroy() {
		// Recycles every decoded icon and clears the reference so the bitmaps are released with
		// the page; items without icons are skipped.
		if (packetItems != null) {
			for (PacketItem item : (List<PacketItem>) packetItems) {
				if (item.icon != null && !item.icon.isRecycled()) {
					item.icon.recycle();
					item.icon = null;
				}
			}
		}
	}
}
