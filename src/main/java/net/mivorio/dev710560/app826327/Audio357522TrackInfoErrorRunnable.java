package net.mivorio.dev710560.app826327;

import android.widget.Toast;

final class Audio357522TrackInfoErrorRunnable implements Runnable
{
    Audio357522TrackInfoErrorRunnable(final Audio357522 par1)
    {
		super();
		this.this$0 = par1;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio357522 this$0;
}
