package org.selrivo.boot;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

// 설명:부팅완료시에 호출된다.
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// 여기서 서비스를 시동하거나 시간표를 설정한다.
			// 10초후에 부터 매 10초마다 ss라는 이름의 시간표를 현재시간에서 알람관리자에 대고 설정한다.(처음에는호출되지 않는다.즉 10초후부터 실행한다. 한번호출후다음부터 10초마다 계속호출)
			//매 10초마다 서비스를 순환시행한다.자기가 실행하는 service이름을 적어주면 된다.
			Intent intentWs = new Intent(context,AlarmReceiver.class);
			intentWs.setAction("com.elvorio.wsy.alarm.action");

			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intentWs, 0);
			long firstime = SystemClock.elapsedRealtime() + 10 * 1000L;
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// 10초후에 alarm manager을 가동한다.

			int PERIOD = 10 * 1000;
			//시간표는 10초마다 한번씩 알람관리자를 통해service를 가동한다.
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime,PERIOD, sender);

		}
	}
}
