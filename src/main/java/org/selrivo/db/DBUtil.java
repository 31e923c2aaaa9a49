/*
 * Public static helpers that read and write the local SQLite tables: the conversation list
 * tb_news, the friend, group and platform message tables, platform articles, tb_user, an open-log
 * table and an area table. Each public method that reaches the database creates its own DBAdapter,
 * opens it, runs one statement or a short sequence, maps any cursor rows into item objects and
 * closes the adapter before returning. The class has no fields, so calls share nothing but the
 * database and can come in any order, though each one pays for its own open and close. Reads build
 * SQL by concatenation and quote text through escapeSql, while most writes bind values on a
 * compiled SQLiteStatement. A conversation row in tb_news is keyed by userIdx, targetIdx, isGroup
 * and chatType, and the message helpers choose tb_msg_friend or tb_msg_group by the isGroup flag.
 */
package org.selrivo.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.elvorio.wsy.items.ChengshiInfo;
import com.elvorio.wsy.items.MessageItem;
import com.elvorio.wsy.items.NewsItem;
import com.elvorio.wsy.items.PlatformMsgItem;
import com.elvorio.wsy.items.PlatformNewsItem;
import com.elvorio.wsy.items.UserItem;

import java.util.ArrayList;

import org.selrivo.MyUtil;

public class DBUtil {
	
	/**
	 * Returns one page of up to 20 conversation rows for userIdx. To get the next page, pass the
	 * msgDate of the last row already shown as lastDate; an empty lastDate starts from the newest
	 * rows. A non-empty keyword keeps only rows whose name or friendComment contains it.
	 */
	public static ArrayList<NewsItem> readNewsList(Context mContext, long userIdx, String lastDate, String keyword) {
		ArrayList<NewsItem> arrNewsItems = new ArrayList<NewsItem>();
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		// onTop is 0 for unpinned rows and holds the value written by setTopStatus for pinned
		// ones, so descending order puts the most recently pinned rows first, then the rest newest
		// first.
		String order_str = " order by onTop desc, msgDate desc limit 20";
		String where_str = " userIdx=" + userIdx;
		if (!MyUtil.isEmpty(lastDate)) {
			// msgDate is compared as text, so paging follows time order only while the stored date
			// strings sort the same way as the dates they hold.
			where_str += " AND msgDate < '" + escapeSql(lastDate) + "'";
		}
		if (!MyUtil.isEmpty(keyword)) {
			where_str += " AND (name LIKE '%" + escapeSql(keyword) + "%' OR friendComment LIKE '%" + escapeSql(keyword) + "%')";
		}
		// The extra itemname column gives name when the keyword matches name and friendComment
		// otherwise, so a search result can show the field that matched.
		String sqlstr = "SELECT *  ,(CASE WHEN name LIKE '%" + escapeSql(keyword) + "%' THEN name ELSE friendComment END)" + " itemname FROM tb_news where" + where_str + order_str;
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		// Both branches close the cursor; with no rows the loop is skipped and an empty list is
		// returned, never null.
		if (cursor != null && cursor.getCount() > 0) {
			NewsItem item = null;
			while (cursor.moveToNext()) {
				item = new NewsItem();
				item.setPropertysDB(cursor);
				arrNewsItems.add(item);
			}
			cursor.close();
		}
		else if (cursor != null) {
			cursor.close();
		}
		dbAdapter.close();
		return arrNewsItems;
	}

	/**
	 * Upserts the conversation row matching the item's userIdx, targetIdx, isGroup and chatType.
	 * An existing row has its display fields and msgCount overwritten; otherwise a new row is
	 * inserted with onTop 0. A null item is ignored.
	 */
	public static void addNews(Context mContext, NewsItem item) {
		if (item == null) {
			return;
		}
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		// count(*) without GROUP BY yields exactly one row, so cn tells whether a match exists;
		// Idx is used only when cn is above zero.
		String sqlstr = "SELECT count(*) cn, Idx FROM tb_news where userIdx=" + item.userIdx + " AND targetIdx=" + item.targetIdx + " AND isGroup=" + item.isGroup + " AND chatType="
				+ item.chatType;
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToNext();
			int cnt = cursor.getInt(cursor.getColumnIndex("cn"));
			int Idx = cursor.getInt(cursor.getColumnIndex("Idx"));
			cursor.close();
			// The update leaves userIdx, targetIdx, isGroup, chatType and onTop unchanged, so a
			// pinned conversation stays pinned when new content arrives.
			if (cnt > 0) {
				SQLiteStatement stmt = dbAdapter.getDB().compileStatement("UPDATE tb_news SET fileType=?,msgCount=?,name=?,content=?,extra=?,msgDate=?,friendComment=? where Idx=?");
				stmt.bindLong(1, item.fileType);
				stmt.bindLong(2, item.msgCount);
				// SQLiteStatement.bindString throws IllegalArgumentException on null, so name,
				// content, extra, msgDate and friendComment must all be non-null here and in the
				// insert below.
				stmt.bindString(3, item.name);
				stmt.bindString(4, item.content);
				stmt.bindString(5, item.extra);
				stmt.bindString(6, item.msgDate);
				stmt.bindString(7, item.friendComment);
				stmt.bindLong(8, Idx);
				stmt.execute();
				// The adapter is closed here because the early return skips the close at the end
				// of the insert path.
				dbAdapter.close();
				return;
			}
		}
		else if (cursor != null) {
			cursor.close();
		}
		// Reached when no matching row exists, and also when the count query returned no cursor or
		// no rows.
		SQLiteStatement stmt = dbAdapter.getDB().compileStatement(
				"INSERT INTO tb_news (userIdx,targetIdx,fileType,msgCount,isGroup,name,content,extra,msgDate,onTop,chatType,friendComment) values (?,?,?,?,?,?,?,?,?,0,?,?)");
		stmt.bindLong(1, item.userIdx);
		stmt.bindLong(2, item.targetIdx);
		stmt.bindLong(3, item.fileType);
		stmt.bindLong(4, item.msgCount);
		stmt.bindLong(5, item.isGroup);
		stmt.bindString(6, item.name);
		stmt.bindString(7, item.content);
		stmt.bindString(8, item.extra);
		stmt.bindString(9, item.msgDate);
		stmt.bindLong(10, item.chatType);
		stmt.bindString(11, item.friendComment);
		stmt.execute();
		dbAdapter.close();
	}
	
	//判断新闻是否存在，好进行更新
	public static void addNews(Context mContext, NewsItem item, int msgCount) {
		// Same upsert as the two-argument addNews, except that msgCount controls the unread
		// counter. A negative value means one more message arrived: an existing row's count is
		// incremented and a new row starts at 1. Zero or more replaces the count outright.
		// Example: a row holding 3 becomes 4 after a call with -1 and 0 after a call with 0.
		if (item == null) {
			return;
		}
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "SELECT count(*) cn, Idx FROM tb_news where userIdx=" + item.userIdx + " AND targetIdx=" + item.targetIdx + " AND isGroup=" + item.isGroup + " AND chatType="
				+ item.chatType;
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToNext();
			int cnt = cursor.getInt(cursor.getColumnIndex("cn"));
			int Idx = cursor.getInt(cursor.getColumnIndex("Idx"));
			cursor.close();
			if (cnt > 0) {
				SQLiteStatement stmt;
				SQLiteDatabase db = dbAdapter.getDB();
				if (msgCount < 0) {
					// The increment happens inside SQL on the stored value, so repeated calls add
					// up without reading the count first, and item.msgCount is not used.
					stmt = db.compileStatement("UPDATE tb_news SET fileType=?,msgCount=msgCount+1,name=?,content=?,extra=?,msgDate=?,friendComment=? where Idx=?");
                    stmt.bindLong(1, item.fileType);
                    stmt.bindString(2, item.name);
					stmt.bindString(3, item.content);
					stmt.bindString(4, item.extra);
					stmt.bindString(5, item.msgDate);
					stmt.bindString(6, item.friendComment);
					stmt.bindLong(7, Idx);
					stmt.execute();
				}
				else {
					stmt = db.compileStatement("UPDATE tb_news SET fileType=?,msgCount=?,name=?,content=?,extra=?,msgDate=?,friendComment=? where Idx=?");
				    stmt.bindLong(1, item.fileType);
                    stmt.bindLong(2, msgCount);
                    stmt.bindString(3, item.name);
	                stmt.bindString(4, item.content);
					stmt.bindString(5, item.extra);
					stmt.bindString(6, item.msgDate);
					stmt.bindString(7, item.friendComment);
					stmt.bindLong(8, Idx);
					stmt.execute();
				}
				dbAdapter.close();
				return;
			}
		}
		else if (cursor != null) {
			cursor.close();
		}
		SQLiteStatement stmt = dbAdapter.getDB().compileStatement(
				"INSERT INTO tb_news (userIdx,targetIdx,fileType,msgCount,isGroup,name,content,extra,msgDate,onTop,chatType,friendComment) values (?,?,?,?,?,?,?,?,?,0,?,?)");
		stmt.bindLong(1, item.userIdx);
		stmt.bindLong(2, item.targetIdx);
		stmt.bindLong(3, item.fileType);
		// Turns the negative "one more" signal into a starting count of 1 for a new conversation.
		stmt.bindLong(4, (msgCount < 0) ? 1 : msgCount);
		stmt.bindLong(5, item.isGroup);
		stmt.bindString(6, item.name);
		stmt.bindString(7, item.content);
		stmt.bindString(8, item.extra);
		stmt.bindString(9, item.msgDate);
		stmt.bindLong(10, item.chatType);
		stmt.bindString(11, item.friendComment);
		stmt.execute();
		dbAdapter.close();
	}

	/**
	 * Deletes only the tb_news row for this conversation; its messages in tb_msg_friend or
	 * tb_msg_group stay in place.
	 */
	public static void delNews(Context mContext, NewsItem item) {
		if (item == null) {
			return;
		}
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "DELETE FROM tb_news where userIdx=" + item.userIdx + " AND targetIdx=" + item.targetIdx + " AND isGroup=" + item.isGroup + " AND chatType=" + item.chatType;
		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
	}

	/**
	 * Returns the messages of one conversation, newest msgIdx first. The first load (lastIdx 0 or
	 * less) returns up to 6 rows. Passing the smallest msgIdx already shown as lastIdx returns up
	 * to 20 older ones. Rows come from tb_msg_friend when isGroup is 0 and from tb_msg_group
	 * otherwise.
	 */
	public static ArrayList<MessageItem> readMessageList(Context mContext, long userIdx, int isGroup, long targetIdx, long lastIdx, String keyword, int chatType) {
		ArrayList<MessageItem> arrItems = new ArrayList<MessageItem>();
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String order_str;
		if (lastIdx > 0) {
			order_str = " order by msgIdx desc limit 20";
		}
		else {
			order_str = " order by msgIdx desc limit 6";
		}
		String where_str;
		if (isGroup == 0) {
			// A private chat matches messages in both directions. For example, owner 5 and target
			// 9 match sender 5 to receiver 9 and sender 9 to receiver 5.
			where_str = " userIdx=" + userIdx + " and ((senderIdx=" + userIdx + " and receiverIdx=" + targetIdx + ") or (senderIdx=" + targetIdx + " and receiverIdx=" + userIdx
					+ ")) and chatType=" + chatType;
		}
		else {
			// Group messages match on groupIdx alone, whoever sent them.
			where_str = " userIdx=" + userIdx + " and groupIdx=" + targetIdx + " and chatType=" + chatType;
		}
		if (lastIdx > 0) {
			where_str += " AND msgIdx < " + lastIdx;
		}
		if (!MyUtil.isEmpty(keyword)) {
			where_str += " AND content LIKE '%" + escapeSql(keyword) + "%'";
		}
		String sqlstr;
		if (isGroup == 0) {
			sqlstr = "SELECT * FROM tb_msg_friend where" + where_str + order_str;
		}
		else {
			sqlstr = "SELECT * FROM tb_msg_group where" + where_str + order_str;
		}
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		if (cursor != null && cursor.getCount() > 0) {
			MessageItem item = null;
			while (cursor.moveToNext()) {
				item = new MessageItem();
				// The mapper must fit the table that was queried, since tb_msg_friend stores
				// receiverIdx while tb_msg_group stores groupIdx and senderName.
				if (isGroup == 0) {
					item.setPropertysDB(cursor);
				}
				else {
					item.setPropertysDB2(cursor);
				}
				arrItems.add(item);
			}
			cursor.close();
		}
		else if (cursor != null) {
			cursor.close();
		}
		dbAdapter.close();
		return arrItems;
	}

	/**
	 * Searches the user's messages in both group and private chats and returns NewsItem rows that
	 * pair each matching message with its conversation row in tb_news. The loop runs twice: pass 0
	 * reads tb_msg_group and pass 1 reads tb_msg_friend, so group hits come first in the list.
	 * Each pass applies its own limit, so one call returns up to 12 items on the first load or up
	 * to 40 when lastIdx is given.
	 */
	public static ArrayList<NewsItem> readMessageListwithKeyword(Context mContext, long userIdx, long lastIdx, String keyword) {
		ArrayList<NewsItem> arrItems = new ArrayList<NewsItem>();
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		for (int i = 0; i < 2; i++) {
			String order_str;
			if (lastIdx > 0) {
				order_str = " order by b.msgIdx desc limit 20";
			}
			else {
				order_str = " order by b.msgIdx desc limit 6";
			}
			// 1=1 is a neutral start, so each later condition can be appended with a leading AND.
			String where_str = " 1=1 ";
			if (lastIdx > 0) {
				where_str += "AND b.msgIdx < " + lastIdx + " ";
			}
			if (!MyUtil.isEmpty(keyword)) {
				where_str += "AND b.content LIKE '%" + escapeSql(keyword) + "%' ";
			}
			String sqlstr;
			if (i == 0) {
				// Ties each group message to the conversation row whose targetIdx is its group.
				where_str += "AND a.targetIdx = b.groupIdx AND b.userIdx = " + userIdx;
				// Conversation fields (targetIdx, msgCount, isGroup, name, onTop, friendComment)
				// come from tb_news as a, and message fields (Idx, userIdx, fileType, chatType,
				// content, extra, msgDate) come from the message table as b.
				sqlstr = "SELECT a.targetIdx, a.msgCount, a.isGroup, a.name, a.onTop, a.friendComment, b.Idx, b.userIdx, b.fileType, b.chatType, b.content, b.extra, b.msgDate FROM tb_news a, tb_msg_group b WHERE"
						+ where_str + order_str;
			}
			else {
				// A private message joins any conversation whose targetIdx is either its sender or
				// its receiver.
				where_str += "AND (a.targetIdx = b.senderIdx OR a.targetIdx = b.receiverIdx) AND b.userIdx = " + userIdx;
				sqlstr = "SELECT a.targetIdx, a.msgCount, a.isGroup, a.name, a.onTop, a.friendComment, b.Idx, b.userIdx, b.fileType, b.chatType, b.content, b.extra, b.msgDate FROM tb_news a, tb_msg_friend b WHERE"
						+ where_str + order_str;
			}
			Cursor cursor = dbAdapter.execQuery(sqlstr);
			if (cursor != null && cursor.getCount() > 0) {
				NewsItem item = null;
				while (cursor.moveToNext()) {
					item = new NewsItem();
					item.setPropertysDB(cursor);
					arrItems.add(item);
				}
				cursor.close();
			}
			else if (cursor != null) {
				cursor.close();
			}
		}
		dbAdapter.close();
		return arrItems;
	}

	/**
	 * Returns the newest message (highest msgIdx) of one conversation, or null when it has none.
	 * The filters are the same as in readMessageList, without paging or keyword.
	 */
	public static MessageItem getLastMessage(Context mContext, long userIdx, int isGroup, long targetIdx, int chatType) {
		MessageItem msgItem = null;
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String order_str = " order by msgIdx desc limit 1";
		String where_str;
		if (isGroup == 0) {
			where_str = " userIdx=" + userIdx + " and ((senderIdx=" + userIdx + " and receiverIdx=" + targetIdx + ") or (senderIdx=" + targetIdx + " and receiverIdx=" + userIdx
					+ ")) and chatType=" + chatType;
		}
		else {
			where_str = " userIdx=" + userIdx + " and groupIdx=" + targetIdx + " and chatType=" + chatType;
		}
		String sqlstr;
		if (isGroup == 0) {
			sqlstr = "SELECT * FROM tb_msg_friend where" + where_str + order_str;
		}
		else {
			sqlstr = "SELECT * FROM tb_msg_group where" + where_str + order_str;
		}
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		if (cursor != null && cursor.getCount() > 0) {
			// limit 1 leaves at most one row, so a single moveToNext is enough.
			if (cursor.moveToNext()) {
				msgItem = new MessageItem();
				if (isGroup == 0) {
					msgItem.setPropertysDB(cursor);
				}
				else {
					msgItem.setPropertysDB2(cursor);
				}
			}
			cursor.close();
		}
		else if (cursor != null) {
			cursor.close();
		}
		dbAdapter.close();
		return msgItem;
	}

	/**
	 * type selects the table: 0 for tb_msg_friend, 1 for tb_msg_group and 2 for tb_msg_platform,
	 * where chatType is not applied. Returns true when a row with this userIdx and msgIdx exists.
	 */
	public static boolean checkMsgExist(Context mContext, long userIdx, long msgIdx, int type, int chatType) {
		boolean exists = false;
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "";
		String where_str = " userIdx=" + userIdx + " and msgIdx=" + msgIdx;
		if (type == 0) {
			sqlstr = "SELECT * FROM tb_msg_friend where" + where_str + " and chatType=" + chatType;
		}
		else if (type == 1) {
			sqlstr = "SELECT * FROM tb_msg_group where" + where_str + " and chatType=" + chatType;
		}
		else if (type == 2) {
			sqlstr = "SELECT * FROM tb_msg_platform where" + where_str;
		}
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		if (cursor != null && cursor.getCount() > 0) {
			// Any row is enough; its contents are not read.
			if (cursor.moveToNext()) {
				exists = true;
			}
			cursor.close();
		}
		else if (cursor != null) {
			cursor.close();
		}
		dbAdapter.close();
		return exists;
	}

	/**
	 * Rewrites senderName and friendComment on every tb_msg_group row this sender has for the
	 * owner, across all groups, so messages already stored show the new name.
	 */
	public static void updateMessageName(Context mContext, MessageItem item) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		SQLiteStatement stmt = dbAdapter.getDB().compileStatement("update tb_msg_group set senderName = ? ,friendComment = ? where userIdx = ? and senderIdx = ?");
		stmt.bindString(1, item.senderName);
		stmt.bindString(2, item.friendComment);
		stmt.bindLong(3, item.userIdx);
		stmt.bindLong(4, item.senderIdx);
		stmt.execute();
		dbAdapter.close();
	}

	/**
	 * Renames the private conversation row whose targetIdx equals item.senderIdx, using the item's
	 * senderName and friendComment. Group rows are excluded by isGroup = 0. chatType is not
	 * filtered, so matching rows of every chatType change.
	 */
	public static void updateNewsName(Context mContext, MessageItem item) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		SQLiteStatement stmt = dbAdapter.getDB().compileStatement("update tb_news set name = ? ,friendComment = ? where userIdx = ? and targetIdx = ? and isGroup = 0");
		stmt.bindString(1, item.senderName);
		stmt.bindString(2, item.friendComment);
		stmt.bindLong(3, item.userIdx);
		stmt.bindLong(4, item.senderIdx);
		stmt.execute();
		dbAdapter.close();
	}

	/**
	 * Inserts a message into tb_msg_friend or tb_msg_group and returns true. Returns false for a
	 * null item, or when a positive msgIdx is already stored for this user and chatType. A msgIdx
	 * of 0 or less skips the duplicate check, so such messages are inserted each time.
	 */
	public static boolean addMessage(Context mContext, MessageItem item) {
		if (item == null) {
			return false;
		}
		if (item.msgIdx > 0) {
			if (item.isGroup == 0) {
				// checkMsgExist opens and closes its own adapter, which finishes before this
				// method opens one.
				if (checkMsgExist(mContext, item.userIdx, item.msgIdx, 0, item.chatType)) {
					return false;
				}
			}
			else {
				if (checkMsgExist(mContext, item.userIdx, item.msgIdx, 1, item.chatType)) {
					return false;
				}
			}
		}
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		SQLiteDatabase db = dbAdapter.getDB();
		SQLiteStatement stmt;
		if (item.isGroup == 0) {
			// localPath always starts as an empty string for a new message.
			stmt = db
					.compileStatement("INSERT INTO tb_msg_friend (userIdx,msgIdx,fileType,senderIdx,receiverIdx,content,extra,msgDate,friendComment,localPath,chatType) values (?,?,?,?,?,?,?,?,?,'',?)");
		}
		else {
			stmt = db
					.compileStatement("INSERT INTO tb_msg_group (userIdx,msgIdx,fileType,senderIdx,groupIdx,content,extra,msgDate,friendComment,localPath,senderName,chatType) values (?,?,?,?,?,?,?,?,?,'',?,?)");
		}
		stmt.bindLong(1, item.userIdx);
		stmt.bindLong(2, item.msgIdx);
		stmt.bindLong(3, item.fileType);
		stmt.bindLong(4, item.senderIdx);
		// Position 5 is receiverIdx in tb_msg_friend but groupIdx in tb_msg_group, so for group
		// messages item.receiverIdx must carry the group's id.
		stmt.bindLong(5, item.receiverIdx);
		stmt.bindString(6, item.content);
		stmt.bindString(7, item.extra);
		stmt.bindString(8, item.msgDate);
		stmt.bindString(9, item.friendComment);
		// The group insert has the extra senderName placeholder, which moves chatType from
		// position 10 to 11.
		if (item.isGroup == 0) {
			stmt.bindLong(10, item.chatType);
		}
		else {
			stmt.bindString(10, item.senderName);
			stmt.bindLong(11, item.chatType);
		}
		stmt.execute();
		dbAdapter.close();
		return true;
	}

	/**
	 * Sums msgCount over all conversation rows of the user. For example, rows holding 2, 0 and 5
	 * give 7.
	 */
	public static int getTotalUnreadCount(Context mContext, long userIdx) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "SELECT sum(msgCount) cn FROM tb_news where userIdx=" + userIdx;
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		int count = 0;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToNext();
			count = cursor.getInt(cursor.getColumnIndex("cn"));
			cursor.close();
			dbAdapter.close();
		}
		else {
			if (cursor != null) {
				cursor.close();
			}
			dbAdapter.close();
		}
		return count;
	}

	/**
	 * Returns the conversation's onTop value: 0 when the row is unpinned or does not exist, and
	 * otherwise the value stored by setTopStatus.
	 */
	public static long getTopStatus(Context mContext, long userIdx, int isGroup, long targetIdx, int chatType) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "SELECT onTop FROM tb_news where userIdx=" + userIdx + " AND targetIdx=" + targetIdx + " AND isGroup=" + isGroup + " AND chatType=" + chatType;
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		long status = 0;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToNext();
			// onTop is read with getInt and widened to long.
			status = cursor.getInt(cursor.getColumnIndex("onTop"));
			cursor.close();
			dbAdapter.close();
		}
		else {
			if (cursor != null) {
				cursor.close();
			}
			dbAdapter.close();
		}
		return status;
	}

	/**
	 * Pins a conversation by writing the current timestamp divided by 1000 into onTop, and returns
	 * that value. Pinning again raises the value, which moves the row back to the top of
	 * readNewsList's order.
	 */
	public static long setTopStatus(Context mContext, long userIdx, int isGroup, long targetIdx, int chatType) {
		// The quotient is cast to int before it is widened back to long. For example,
		// 1700000000123 becomes 1700000000.
		long top = (int) (MyUtil.getNowTimestamp() / 1000l);
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "UPDATE tb_news SET onTop=" + top + " where userIdx=" + userIdx + " AND targetIdx=" + targetIdx + " AND isGroup=" + isGroup + " AND chatType=" + chatType;
		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
		return top;
	}

	/**
	 * Unpins by setting onTop back to 0, which places the row among unpinned conversations ordered
	 * by msgDate.
	 */
	public static void clearTopStatus(Context mContext, long userIdx, int isGroup, long targetIdx, int chatType) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "UPDATE tb_news SET onTop=0 where userIdx=" + userIdx + " AND targetIdx=" + targetIdx + " AND isGroup=" + isGroup + " AND chatType=" + chatType;
		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
	}

	/**
	 * Deletes messages of one conversation. When msgIdxs is valid, only the messages whose msgIdx
	 * appears in it are deleted; the value is placed as-is inside IN (...), so it must be a
	 * comma-separated list such as 12,15,20. Otherwise every message of the conversation for this
	 * chatType is deleted. The tb_news row is left alone; updateNewsItem can refresh it
	 * afterwards.
	 */
	public static void clearMessageList(Context mContext, long userIdx, int isGroup, long targetIdx, String msgIdxs, int chatType) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String where_str;
		if (isGroup == 0) {
			where_str = " userIdx=" + userIdx + " AND ((senderIdx=" + userIdx + " AND receiverIdx=" + targetIdx + ") OR (senderIdx=" + targetIdx + " AND receiverIdx=" + userIdx + ")) AND chatType="
					+ chatType;
		}
		else {
			where_str = " userIdx=" + userIdx + " AND groupIdx=" + targetIdx + " AND chatType=" + chatType;
		}
		if (MyUtil.isValid(msgIdxs)) {
			where_str += " AND msgIdx IN (" + msgIdxs + ")";
		}
		String sqlstr;
		if (isGroup == 0) {
			sqlstr = "DELETE FROM tb_msg_friend where " + where_str;
		}
		else {
			sqlstr = "DELETE FROM tb_msg_group where " + where_str;
		}
		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
	}
	
	/**
	 * Brings a conversation row in line with the messages it still has. With isClear the row is
	 * deleted. Otherwise the newest remaining message, found through getLastMessage, becomes the
	 * row's preview and the unread count is reset to 0. If no message remains, the row is deleted.
	 */
	public static void updateNewsItem(Context mContext, long userIdx, int isGroup, long targetIdx, int chatType, boolean isClear) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr;
		if (!isClear) {
			MessageItem lastItem = DBUtil.getLastMessage(mContext, userIdx, isGroup, targetIdx, chatType);
			if (lastItem == null) {
				sqlstr = "DELETE FROM tb_news where userIdx=" + userIdx + " AND targetIdx=" + targetIdx + " AND isGroup=" + isGroup + " AND chatType=" + chatType;
				dbAdapter.execRawQuery(sqlstr);
			}
			else {
				SQLiteDatabase db = dbAdapter.getDB();
				// Only fileType, content, extra and msgDate come from the message; name,
				// friendComment and onTop keep their stored values.
				SQLiteStatement stmt = db.compileStatement("UPDATE tb_news SET fileType=?,msgCount=0,content=?,extra=?,msgDate=? where userIdx=" + userIdx + " AND targetIdx=" + targetIdx + " AND isGroup=" + isGroup + " AND chatType=" + chatType);
				stmt.bindLong(1, lastItem.fileType);
				stmt.bindString(2, lastItem.content);
				stmt.bindString(3, lastItem.extra);
				stmt.bindString(4, lastItem.msgDate);
				stmt.execute();
			}
		}
		else {
			sqlstr = "DELETE FROM tb_news where userIdx=" + userIdx + " AND targetIdx=" + targetIdx + " AND isGroup=" + isGroup + " AND chatType=" + chatType;
			dbAdapter.execRawQuery(sqlstr);
		}
		dbAdapter.close();
	}
	
	/**
	 * Pages platform messages, newest msgDate first: up to 6 on the first load, then up to 20
	 * older than lastDate. A non-empty keyword filters on content. Items with fileType 10 also get
	 * their article list attached.
	 */
	public static ArrayList<PlatformMsgItem> readPlatformMessageList(Context mContext, long userIdx, String lastDate, String keyword)
	{
		ArrayList<PlatformMsgItem> arrItems = new ArrayList<PlatformMsgItem>();
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String order_str;
		if (!MyUtil.isEmpty(lastDate))
		{
			order_str = " order by msgDate desc limit 20";
		} 
		else
		{
			order_str = " order by msgDate desc limit 6";
		}
		String where_str;
		where_str = " userIdx=" + userIdx;
		if (!MyUtil.isEmpty(lastDate))
		{
			where_str += " AND msgDate < '" + escapeSql(lastDate) + "'";
		}
		if (!MyUtil.isEmpty(keyword)) {
			where_str += " AND content LIKE '%" + escapeSql(keyword) + "%'";
		}
		String sqlstr;
		sqlstr = "SELECT * FROM tb_msg_platform where" + where_str + order_str;
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		if (cursor != null && cursor.getCount() > 0) {
			PlatformMsgItem item = null;
			while (cursor.moveToNext()) {
				item = new PlatformMsgItem();
				item.setPropertysDB(cursor);
				arrItems.add(item);
			}
			cursor.close();
		}
		else if (cursor != null) {
			cursor.close();
		}
		dbAdapter.close();
		// These lookups run after this adapter is closed, and each one opens its own. A page of 20
		// items with fileType 10 therefore costs 20 more queries.
		for (int i = 0; i < arrItems.size(); i++)
		{
			PlatformMsgItem item = arrItems.get(i);
			if (item.fileType == 10)
			{
				// The parent link is the item's local Idx, not its msgIdx.
				item.arrNews = readPlatformNewsList(mContext, userIdx, item.Idx);
			}
		}
		return arrItems;
	}
	
    /**
     * Returns the article rows attached to one platform message: main article first (higher
     * mainFlag first), then by subIdx ascending. Returns an empty list when there are none.
     */
    public static ArrayList<PlatformNewsItem> readPlatformNewsList(Context mContext, long userIdx, long parentIdx)
	{
        ArrayList<PlatformNewsItem> arrNewsItems = new ArrayList<PlatformNewsItem>();
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String order_str = " order by mainFlag desc, subIdx asc";
		String where_str = " userIdx=" + userIdx + " AND parentIdx=" + parentIdx;
		String sqlstr = "SELECT * FROM tb_msg_platform_news where" + where_str + order_str;
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		if (cursor != null && cursor.getCount() > 0)
		{
			PlatformNewsItem item = null;
			while (cursor.moveToNext())
			{
				item = new PlatformNewsItem();
				item.setPropertysDB(cursor);
				arrNewsItems.add(item);
			}
			cursor.close();
		}
		else if (cursor != null)
		{
			cursor.close();
		}
		dbAdapter.close();
		return arrNewsItems;
	}
	
    /**
     * Inserts a platform message unless its positive msgIdx is already stored for this user, in
     * which case it returns false without writing. Past that check it returns true, and an
     * exception from the insert is caught and printed.
     */
    public static boolean addPlatformMessage(Context mContext, PlatformMsgItem item) {
		if (item == null) {
			return false;
		}
		boolean success = false;
		if (item.msgIdx > 0) {
			// chatType 0 is passed only to fill the argument; checkMsgExist does not apply it to
			// type 2.
			if (checkMsgExist(mContext, item.userIdx, item.msgIdx, 2, 0)) {
				return success;
			}
		}
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		try {
			SQLiteStatement stmt = dbAdapter.getDB().compileStatement("INSERT INTO tb_msg_platform (userIdx,msgIdx,fileType,senderIdx,content,extra,msgDate,localPath, adminIdx,adminName,sendType) values (?,?,?,?,?,?,?,'',?,?,?)");
			stmt.bindLong(1, item.userIdx);
			stmt.bindLong(2, item.msgIdx);
			stmt.bindLong(3, item.fileType);
			stmt.bindLong(4, item.senderIdx);
			stmt.bindString(5, item.content);
			stmt.bindString(6, item.extra);
			stmt.bindString(7, item.msgDate);
			stmt.bindLong(8, item.adminIdx);
			stmt.bindString(9, item.adminName);
			stmt.bindLong(10, item.sendType);
			stmt.execute();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		dbAdapter.close();
		success = true;
		return success;
	}
	
	/**
	 * Stores one article of a platform message. parentIdx links it to the tb_msg_platform row
	 * whose Idx readPlatformNewsList later looks up. No duplicate check is made, and an exception
	 * is caught and printed.
	 */
	public static void addPlatformNewsMessage(Context mContext, PlatformNewsItem item) {
		if (item == null) {
			return;
		}
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		try {
			SQLiteStatement stmt = dbAdapter.getDB().compileStatement("INSERT INTO tb_msg_platform_news (userIdx,newsIdx,subIdx,mainFlag,linkFlag,title,content,imagePath,linkPath,makeName,makeDate,parentIdx) values (?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt.bindLong(1, item.userIdx);
			stmt.bindLong(2, item.newsIdx);
			stmt.bindLong(3, item.subIdx);
			stmt.bindLong(4, item.mainFlag);
			stmt.bindLong(5, item.linkFlag);
			stmt.bindString(6, item.title);
			stmt.bindString(7, item.content);
			stmt.bindString(8, item.imagePath);
			stmt.bindString(9, item.linkPath);
			stmt.bindString(10, item.makeName);
			stmt.bindString(11, item.makeDate);
			stmt.bindLong(12, item.parentIdx);
			stmt.execute();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		dbAdapter.close();
	}
	
	/**
	 * Returns the platform message with the highest local Idx among rows with a positive msgIdx,
	 * or null when there is none.
	 */
	public static PlatformMsgItem getLastPlatformMessage(Context mContext, long userIdx)
	{
		PlatformMsgItem msgItem = null;
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String order_str = " order by Idx desc limit 1";
		String where_str = " userIdx=" + userIdx + " and msgIdx>0";
		String sqlstr = "SELECT * FROM tb_msg_platform where" + where_str + order_str;
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToNext()) {
				msgItem = new PlatformMsgItem();
				msgItem.setPropertysDB(cursor);
			}
			cursor.close();
		}
		else if (cursor != null) {
			cursor.close();
		}
		dbAdapter.close();
		return msgItem;
	}
	
	/**
	 * Same as getLastPlatformMessage without the msgIdx filter, so rows stored with msgIdx 0 or
	 * less can also be returned.
	 */
	public static PlatformMsgItem getLastPlatformMessage0(Context mContext, long userIdx)
	{
		PlatformMsgItem msgItem = null;
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String order_str = " order by Idx desc limit 1";
		String where_str = " userIdx=" + userIdx;
		String sqlstr = "SELECT * FROM tb_msg_platform where" + where_str + order_str;
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		if (cursor != null && cursor.getCount() > 0)
		{
			if (cursor.moveToNext())
			{
				msgItem = new PlatformMsgItem();
				msgItem.setPropertysDB(cursor);
			}
			cursor.close();
		}
		else if (cursor != null)
		{
			cursor.close();
		}
		dbAdapter.close();
		return msgItem;
	}
	
	/**
	 * Upserts the tb_user row for the item's userIdx: an existing row has every listed column
	 * overwritten, and otherwise a new row is inserted. When save_flag is false the password
	 * column is stored as an empty string, even if the item has one. A null item is ignored.
	 */
	public static void updateUser(Context mContext, UserItem item, boolean save_flag) {
		if (item == null) {
			return;
		}
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "SELECT count(*) cn FROM tb_user where userIdx=" + item.getUserIdx();
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToNext();
			int cnt = cursor.getInt(cursor.getColumnIndex("cn"));
			cursor.close();
			if (cnt > 0) {
				SQLiteStatement stmt = dbAdapter.getDB().compileStatement(
						"UPDATE tb_user SET userName=?,userPhone=?,userPassword=?,userSign=?,userToken=?,userCode=?,noFriendIdx=?,userAddress=?,security=?,weixin=?,weixinQR=?,userSex=?,userState=?,userImages=?,marryState=?,sendSay=?,comefrom=?,industryIdx=?,industryName=?,constellationIdx=?,constellationName=?,userBirthday=?,isShowAction=?,isAddFriend=?,qrcode=? where userIdx=?");
				stmt.bindString(1, item.getUserName());
				stmt.bindString(2, item.getUserPhone());
				stmt.bindString(3, save_flag ? item.getUserPassword() : "");
				stmt.bindString(4, item.getUserSign());
				stmt.bindString(5, item.getUserToken());
				// The userCode column is filled from getParentPhone, here and in the insert.
				stmt.bindString(6, item.getParentPhone());
				stmt.bindString(7, item.getNoFriendIdx());
				stmt.bindString(8, item.getUserAddress());
				stmt.bindLong(9, item.getSecurity());
				stmt.bindString(10, item.getWeixin());
				stmt.bindString(11, item.getWeixinQR());
				stmt.bindLong(12, item.getUserSex());
				stmt.bindLong(13, item.getUserState());
				stmt.bindString(14, item.getUserImages());
				stmt.bindLong(15, item.getMarryState());
				stmt.bindString(16, item.getSendSay());
				stmt.bindString(17, item.getComefrom());
				stmt.bindString(18, item.getIndustryIdx());
				stmt.bindString(19, item.getIndustryName());
				stmt.bindString(20, item.getConstellationIdx());
				stmt.bindString(21, item.getConstellationName());
				stmt.bindLong(22, item.getUserBirthday());
				stmt.bindLong(23, item.getShowAction());
				stmt.bindLong(24, item.getAddFriend());
				stmt.bindString(25, item.getQrcode());
				// userIdx is bound last to fill the WHERE placeholder.
				stmt.bindLong(26, item.getUserIdx());
				stmt.execute();
				dbAdapter.close();
				return;
			}
		}
		else if (cursor != null) {
			cursor.close();
		}
		SQLiteStatement stmt = dbAdapter
				.getDB()
				.compileStatement(
						"INSERT INTO tb_user (userIdx,userName,userPhone,userPassword,userSign,userToken,userCode,noFriendIdx,userAddress,security,weixin,weixinQR,userSex,userState,userImages,marryState,sendSay,comefrom,industryIdx,industryName,constellationIdx,constellationName,userBirthday,isShowAction,isAddFriend,qrcode) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		stmt.bindLong(1, item.getUserIdx());
		stmt.bindString(2, item.getUserName());
		stmt.bindString(3, item.getUserPhone());
		stmt.bindString(4, save_flag ? item.getUserPassword() : "");
		stmt.bindString(5, item.getUserSign());
		stmt.bindString(6, item.getUserToken());
		stmt.bindString(7, item.getParentPhone());
		stmt.bindString(8, item.getNoFriendIdx());
		stmt.bindString(9, item.getUserAddress());
		stmt.bindLong(10, item.getSecurity());
		stmt.bindString(11, item.getWeixin());
		stmt.bindString(12, item.getWeixinQR());
		stmt.bindLong(13, item.getUserSex());
		stmt.bindLong(14, item.getUserState());
		stmt.bindString(15, item.getUserImages());
		stmt.bindLong(16, item.getMarryState());
		stmt.bindString(17, item.getSendSay());
		stmt.bindString(18, item.getComefrom());
		stmt.bindString(19, item.getIndustryIdx());
		stmt.bindString(20, item.getIndustryName());
		stmt.bindString(21, item.getConstellationIdx());
		stmt.bindString(22, item.getConstellationName());
		stmt.bindLong(23, item.getUserBirthday());
		stmt.bindLong(24, item.getShowAction());
		stmt.bindLong(25, item.getAddFriend());
		stmt.bindString(26, item.getQrcode());
		stmt.execute();
		dbAdapter.close();
	}
	
	/**
	 * A null phone is ignored. The value is quoted through escapeSql, so a'b is written into the
	 * SQL as 'a''b' and stored as a'b.
	 */
	public static void updateUserPhone(Context mContext, long userIdx, String phone) {
		if (phone == null) {
			return;
		}
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "UPDATE tb_user SET userPhone='" + escapeSql(phone) + "' where userIdx=" + userIdx;
		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
	}
	
	/**
	 * A null pass is ignored; the value is stored as given, quoted through escapeSql.
	 */
	public static void updateUserPass(Context mContext, long userIdx, String pass) {
		if (pass == null) {
			return;
		}
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "UPDATE tb_user SET userPassword='" + escapeSql(pass) + "' where userIdx=" + userIdx;
		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
	}
	
	/**
	 * Only 0 and 1 are accepted; any other security value returns before the database is opened.
	 */
	public static void updateUserSecurity(Context mContext, long userIdx, int security) {
		if (security < 0 || security > 1) {
			return;
		}
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "UPDATE tb_user SET security=" + security + " where userIdx=" + userIdx;
		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
	}

	/**
	 * Only 0 and 1 are written to isAddFriend; other values are ignored.
	 */
	public static void updateUserJiahaoyou(Context mContext, long userIdx, int addFriend) {
		if (addFriend < 0 || addFriend > 1) {
			return;
		}
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "UPDATE tb_user SET isAddFriend=" + addFriend + " where userIdx=" + userIdx;
		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
	}
	
	/**
	 * Only 0 and 1 are written to isShowAction; other values are ignored.
	 */
	public static void updateUserShowAction(Context mContext, long userIdx, int showAction) {
		if (showAction < 0 || showAction > 1) {
			return;
		}
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "UPDATE tb_user SET isShowAction=" + showAction + " where userIdx=" + userIdx;
		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
	}
	
	/**
	 * Returns every stored user ordered by userIdx, or an empty list when the table is empty.
	 */
	public static ArrayList<UserItem> readUserList(Context mContext)
	{
		ArrayList<UserItem> arrUserItems = new ArrayList<UserItem>();
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String order_str = " order by userIdx";
		String sqlstr = "SELECT * FROM tb_user " + order_str;
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		if (cursor != null && cursor.getCount() > 0)
		{
			UserItem item = null;
			while (cursor.moveToNext())
			{
				item = new UserItem();
				item.setPropertysDB(cursor);
				arrUserItems.add(item);
			}
			cursor.close();
		}
		else if (cursor != null)
		{
			cursor.close();
		}
		dbAdapter.close();
		return arrUserItems;
	}
	
	/**
	 * Finds a stored user by exact phone and password and returns the first match or null. A row
	 * saved with save_flag false holds an empty password, so it matches only an empty
	 * userPassword.
	 */
	public static UserItem getUserInfo(Context mContext, String userPhone, String userPassword)
	{
		UserItem userItem = null;
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String where_str = " userPhone='" + escapeSql(userPhone) + "' AND userPassword='" + escapeSql(userPassword) + "'";
		String sqlstr = "SELECT * FROM tb_user where" + where_str;
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		if (cursor != null && cursor.getCount() > 0)
		{
			if (cursor.moveToNext())
			{
				userItem = new UserItem();
				userItem.setPropertysDB(cursor);
			}
			cursor.close();
		}
		else if (cursor != null)
		{
			cursor.close();
		}
		dbAdapter.close();
		return userItem;
	}
	
	/**
	 * Deletes the user row only; the user's conversations and messages stay in place.
	 */
	public static void deleteUser(Context mContext, UserItem item)
	{
		if (item == null) {
			return;
		}
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "DELETE FROM tb_user where userIdx=" + item.getUserIdx();
		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
	}
	
	/**
	 * Returns the largest msgIdx stored for the user in tb_msg_platform, read as an int. MAX over
	 * no rows yields NULL, which the cursor's getInt reads as 0.
	 */
	public static int getLastPlatformMsgIdx(Context mContext, long userIdx) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "SELECT MAX(msgIdx) cn FROM tb_msg_platform where userIdx=" + userIdx;
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		int maxIdx = 0;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToNext();
			maxIdx = cursor.getInt(cursor.getColumnIndex("cn"));
			cursor.close();
			dbAdapter.close();
		}
		else {
			if (cursor != null) {
				cursor.close();
			}
			dbAdapter.close();
		}
		return maxIdx;
	}
	
	/**
	 * Inserts a userIdx and friendIdx pair into tb_user_open_log for checkOpenUser to test later.
	 * No duplicate check is made; an exception is printed and true is returned in every case.
	 */
	public static boolean addOpenUserLog(Context mContext, long userIdx, long friendIdx) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		try {
			SQLiteStatement stmt = dbAdapter.getDB().compileStatement("INSERT INTO tb_user_open_log (userIdx,friendIdx) values (?,?)");
			stmt.bindLong(1, userIdx);
			stmt.bindLong(2, friendIdx);
			stmt.execute();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		dbAdapter.close();
		return true;
	}
	
	/**
	 * Returns true when at least one log row holds this exact pair.
	 */
	public static boolean checkOpenUser(Context mContext, long userIdx, long friendIdx) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "SELECT userIdx FROM tb_user_open_log where userIdx=" + userIdx + " AND friendIdx=" + friendIdx;
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		boolean exists = false;
		// Only the row count matters; no column is read.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.close();
			dbAdapter.close();
			exists = true;
		}
		else {
			if (cursor != null) {
				cursor.close();
			}
			dbAdapter.close();
		}
		return exists;
	}
	
	/**
	 * Zeroes the unread count of one conversation row, chosen by its own Idx, which lowers
	 * getTotalUnreadCount by that row's former count.
	 */
	public static void setNewsRead(Context mContext, long Idx) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "UPDATE tb_news SET msgCount = 0 where Idx = " + Idx +";";
		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
	}
	
	/**
	 * Sets played=1 on one message. type picks the table as in checkMsgExist: 0 friend, 1 group, 2
	 * platform.
	 */
	public static void setMsgRead(Context mContext, long userIdx, long msgIdx, int type) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "";
		if (type == 0) {
			sqlstr = "UPDATE tb_msg_friend SET played=1 where userIdx=" + userIdx + " AND msgIdx=" + msgIdx;
		}
		else if (type == 1) {
			sqlstr = "UPDATE tb_msg_group SET played=1 where userIdx=" + userIdx + " AND msgIdx=" + msgIdx;
		}
		else if (type == 2) {
			sqlstr = "UPDATE tb_msg_platform SET played=1 where userIdx=" + userIdx + " AND msgIdx=" + msgIdx;
		}
		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
	}
	
	/**
	 * Renames the group conversation row for this group and chatType; the name is quoted through
	 * escapeSql.
	 */
	public static void updateGroupName(Context mContext, long userIdx, long groupIdx, String groupName, int chatType) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "UPDATE tb_news SET name='" + escapeSql(groupName) + "' where userIdx=" + userIdx + " AND isGroup = 1 and targetIdx=" + groupIdx + " AND chatType=" + chatType;
		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
	}
	
	/**
	 * Same as updateGroupName but for private rows (isGroup 0); the parameter named groupIdx holds
	 * the targetIdx to match.
	 */
	public static void updateFriendName(Context mContext, long userIdx, long groupIdx, String friendName, int chatType) {
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "UPDATE tb_news SET name='" + escapeSql(friendName) + "' where userIdx=" + userIdx + " AND isGroup = 0 and targetIdx=" + groupIdx + " AND chatType=" + chatType;
		dbAdapter.execRawQuery(sqlstr);
		dbAdapter.close();
	}
	
	/**
	 * Returns the tb_area rows whose parentIdx equals strParentIdx, compared as quoted text. Rows
	 * whose ChengshiInfo has isOk false are dropped.
	 */
	public static ArrayList<ChengshiInfo> readChengShiList(Context mContext, String strParentIdx) {
		ArrayList<ChengshiInfo> arrChengshi = new ArrayList<ChengshiInfo>();
		DBAdapter dbAdapter = new DBAdapter(mContext);
		dbAdapter.open();
		String sqlstr = "SELECT * FROM tb_area where parentIdx='"+escapeSql(strParentIdx)+"'";
		Cursor cursor = dbAdapter.execQuery(sqlstr);
		if (cursor != null && cursor.getCount() > 0) {
			ChengshiInfo info = null;
			while (cursor.moveToNext()) {
				info = new ChengshiInfo(cursor);
				// isOk is decided inside the ChengshiInfo constructor from the current cursor row.
				if (info.isOk){
					arrChengshi.add(info);
				}
			}
			cursor.close();
		}
		else if (cursor != null) {
			cursor.close();
		}
		dbAdapter.close();
		return arrChengshi;
	}

	// Doubles single quotes so the value can be embedded safely in an SQL string literal
	private static String escapeSql(String value) {
		// Example: a'b becomes a''b, which SQLite reads back inside quotes as a'b. A null value is
		// returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}
}
