package rm.com.audiowave;

public final class R {
	private R() {
	}

	public static final class attr {
		private attr() {
		}

		public static final int animateExpansion = 2130903090;
		public static final int chunkHeight = 2130903263;
		public static final int chunkRadius = 2130903264;
		public static final int chunkSpacing = 2130903265;
		public static final int chunkWidth = 2130903266;
		public static final int minChunkHeight = 2130903931;
		public static final int progress = 2130904050;
		public static final int touchable = 2130904336;
		public static final int waveColor = 2130904383;
	}

	public static final class styleable {
		private styleable() {
		}

		public static final int[] AudioWaveView = { 2130903090, 2130903263,
				2130903264, 2130903265, 2130903266, 2130903931, 2130904050,
				2130904336, 2130904383 };
		public static final int AudioWaveView_animateExpansion = 0;
		public static final int AudioWaveView_chunkHeight = 1;
		public static final int AudioWaveView_chunkRadius = 2;
		public static final int AudioWaveView_chunkSpacing = 3;
		public static final int AudioWaveView_chunkWidth = 4;
		public static final int AudioWaveView_minChunkHeight = 5;
		public static final int AudioWaveView_progress = 6;
		public static final int AudioWaveView_touchable = 7;
		public static final int AudioWaveView_waveColor = 8;
	}
}
