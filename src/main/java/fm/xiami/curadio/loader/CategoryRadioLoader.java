package fm.xiami.curadio.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import fm.xiami.curadio.data.model.Radio;

import java.util.List;
import java.util.Map;

public class CategoryRadioLoader extends AsyncTaskLoader<Map<Integer, List<Radio>>> {
	public CategoryRadioLoader(Context context) { super(context); }
	@Override
	public Map<Integer, List<Radio>> loadInBackground() { return null; }
}
