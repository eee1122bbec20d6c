/*
 * Applies voice effects to 16-bit little-endian PCM WAV files and combines a voice recording with
 * music. The one-input filter() picks a path by filterName: preset names mix the input with a
 * looping filter WAV through applyPresetFilter and mergeBuffer, while Woof, Meow and Quick go
 * through a lazily created SoundStretch that is released after every call. The three-path methods
 * either mix music under the voice or join the two files end to end. The four file writers share
 * one pattern: write a WAV header, skip the inputs' 44-byte headers, copy or mix the PCM bytes,
 * then patch the header with the byte count in finally. setNeedCancel and releaseSoundStretch lock
 * on the instance so a cancel never reaches a deleted SoundStretch.
 */
package me.papa.filter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import me.papa.AppContext;
import me.papa.Configure;
import me.papa.audio.utils.AudioUtil;
import me.papa.soundtouch.SoundStretch;
import me.papa.taskdecorator.MusicFilterInitializer;
import me.papa.utils.NumberUtils;
import me.papa.utils.StringUtils;

public class PaPaAudioFilter {

	private SoundStretch soundStretch;
	private String filterName;
    /**
     * Stored here and returned by getNeedCancel; setting it also cancels a running SoundStretch,
     * which is the only cancellation this class performs itself.
     */
    private boolean needCancel;  // 是否放弃操作
    /**
     * Used as the gain_B factor that mergeBuffer applies to the second stream (filter or music)
     * before mixing, not as a playback speed; 1.0 leaves that stream's level unchanged.
     */
    private float tempo = 1.0F;

    /**
     * Built once by getNormalFilters and then reused, so Configure.isCustomizedAudio is read only
     * on the first call.
     */
    private static AudioFilterName[] normalFilters;

    /**
     * Passed to SoundStretch.process only on the Quick path, in the numeric slot where Woof and
     * Meow pass 0.
     */
    public static final float TEMPO_QUICK = 50.0F;

	/**
	 * Each constant's value string is the key compared against filterName everywhere in this
	 * class; HipHop's value is "Hip-Hop", so comparisons must use getValue() rather than name().
	 */
	public enum AudioFilterName {
		Original("Original"),
		Cheerful("Cheerful"),
		Emotional("Emotional"),
		HipHop("Hip-Hop"),
		Woof("Woof"),
		Meow("Meow"),
		Quick("Quick"),
		UploadMusic("UploadMusic"),
		FilterAdd("FilterAdd"),
		AudioCustomized("AudioCustomized"),
		FilterADSeries("FilterADSeries"),
        FilterMagicAudio("FilterMagicAudio"),
        addNetWorkMusic("addNetWorkMusic"),
        addLocalMusic("addLocalMusic"),
        addLocalMusicOriginal("addLocalMusicOriginal");
		private String value;
		AudioFilterName(String value) {
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	}

    /**
     * True only when filterName equals the value string of one of the 15 constants; any other
     * string gives false.
     */
    public static boolean isOnlineAudioFilter(String filterName) {
        return StringUtils.equals(filterName, AudioFilterName.Original.getValue())
                || StringUtils.equals(filterName, AudioFilterName.Cheerful.getValue())
                || StringUtils.equals(filterName, AudioFilterName.Emotional.getValue())
                || StringUtils.equals(filterName, AudioFilterName.HipHop.getValue())
                || StringUtils.equals(filterName, AudioFilterName.Woof.getValue())
                || StringUtils.equals(filterName, AudioFilterName.Meow.getValue())
                || StringUtils.equals(filterName, AudioFilterName.Quick.getValue())
                || StringUtils.equals(filterName, AudioFilterName.UploadMusic.getValue())
                || StringUtils.equals(filterName, AudioFilterName.FilterAdd.getValue())
                || StringUtils.equals(filterName, AudioFilterName.AudioCustomized.getValue())
                || StringUtils.equals(filterName, AudioFilterName.FilterADSeries.getValue())
                || StringUtils.equals(filterName, AudioFilterName.FilterMagicAudio.getValue())
                || StringUtils.equals(filterName, AudioFilterName.addNetWorkMusic.getValue())
                || StringUtils.equals(filterName, AudioFilterName.addLocalMusic.getValue())
                || StringUtils.equals(filterName, AudioFilterName.addLocalMusicOriginal.getValue());
    }

    /**
     * Lists eight excluded names and returns true for everything else, so Cheerful, Emotional,
     * HipHop, UploadMusic, FilterAdd, AudioCustomized, FilterADSeries and any unknown string all
     * count as having background music.
     */
    public static boolean isAddBackGroundMusic(String filterName) {
        return !StringUtils.equals(filterName, AudioFilterName.Original.getValue())
                && !StringUtils.equals(filterName, AudioFilterName.Quick.getValue())
                && !StringUtils.equals(filterName, AudioFilterName.Meow.getValue())
                && !StringUtils.equals(filterName, AudioFilterName.Woof.getValue())
                && !StringUtils.equals(filterName, AudioFilterName.FilterMagicAudio.getValue())
                && !StringUtils.equals(filterName, AudioFilterName.addNetWorkMusic.getValue())
                && !StringUtils.equals(filterName, AudioFilterName.addLocalMusic.getValue())
                && !StringUtils.equals(filterName, AudioFilterName.addLocalMusicOriginal.getValue());
    }
	
    public static boolean hasBackgroundMusic(String filterName) {
        return isAddBackGroundMusic(filterName);
    }

	public PaPaAudioFilter(String name) {
		filterName = name;
	}

    public PaPaAudioFilter(String name, float tempo){
        this.filterName = name;
        this.tempo = tempo;
    }
	
	/**
	 * Names with no branch here, such as Original or UploadMusic, write nothing; the method still
	 * releases SoundStretch and returns the output file's length, which File.length reports as 0
	 * when the file does not exist.
	 */
	@SuppressWarnings("resource")
	public long filter(String inputFilePath, String outputFilePath) {
		// Five names share applyPresetFilter, which chooses the WAV to mix in from filterName
		// itself.
		if (StringUtils.equals(filterName, AudioFilterName.FilterAdd.getValue())) {
			applyPresetFilter(inputFilePath, outputFilePath);
		} else if (StringUtils.equals(filterName, AudioFilterName.Cheerful.getValue())) { // 快乐
			applyPresetFilter(inputFilePath, outputFilePath);
        } else if (StringUtils.equals(filterName, AudioFilterName.AudioCustomized.getValue())) { // 自定义
            applyPresetFilter(inputFilePath, outputFilePath);
		} else if (StringUtils.equals(filterName, AudioFilterName.Emotional.getValue())) { // 伤感
            applyPresetFilter(inputFilePath, outputFilePath);
		} else if (StringUtils.equals(filterName, AudioFilterName.HipHop.getValue())) {
            applyPresetFilter(inputFilePath, outputFilePath);
		} else if (StringUtils.equals(filterName, AudioFilterName.Woof.getValue())) {
            // Woof and Meow differ only in the second numeric argument (-3.5 versus 6); Quick
            // instead passes TEMPO_QUICK in the first one.
            getSoundStretch().process(inputFilePath, outputFilePath, 0F, -3.5F, 0);
		} else if (StringUtils.equals(filterName, AudioFilterName.Meow.getValue())) {
            getSoundStretch().process(inputFilePath, outputFilePath, 0F, 6F, 0);
		} else if (StringUtils.equals(filterName, AudioFilterName.Quick.getValue())) { // 快速
            getSoundStretch().process(inputFilePath, outputFilePath, TEMPO_QUICK, 0, 0);
		}

        // Runs after every branch, so each call to filter() builds and initialises a new
        // SoundStretch if it needs one.
        releaseSoundStretch();

        return new File(outputFilePath).length();
	}

	/**
	 * 在背景音乐中添加语音
	 *
	 * @param inputFilePath1		音乐文件
	 * @param inputFilePath2		语音文件
	 * @param outputFilePath		输出文件名称
	 */
	public long filter(String inputFilePath1, String inputFilePath2, String outputFilePath){
        // The voice file sets the output length, and the music repeats from its start when it runs
        // out.
        applyTempoToFile(inputFilePath1, inputFilePath2, outputFilePath);

        return new File(outputFilePath).length();
	}

    /**
     * 将音乐放在语音的前面，两个文件首尾拼接
     * @param inputFilePath1		音乐文件
     * @param inputFilePath2		语音文件
     * @param outputFilePath		输出文件名称
     * @return 输出文件大小
     */
    public long filterWithPrefix(String inputFilePath1, String inputFilePath2, String outputFilePath){
        writePrefixedAudio(inputFilePath1, inputFilePath2, outputFilePath);
        return new File(outputFilePath).length();
    }

    /**
     * 音乐添加到语音后面
     * @param inputFilePath1		音乐文件
     * @param inputFilePath2		语音文件
     * @param outputFilePath		输出文件名称
     * @return 输出文件大小
     */
    public long filterWithSuffix(String inputFilePath1, String inputFilePath2, String outputFilePath){
        writeSuffixedAudio(inputFilePath1, inputFilePath2, outputFilePath);
        return new File(outputFilePath).length();
    }

	/**
	 * Saturating mix of two signed 16-bit samples. With equal signs it computes a + b - (a*b >>
	 * 15) * sign, e.g. 16384 and 16384 give 32768 - 8192 = 24576. With differing signs, both
	 * samples are shifted into 0..65535 before combining, e.g. 16384 and -16384 give 8192. Results
	 * are clamped to ±32767.
	 */
	private static int mixSample(short sample1, short sample2) {
	    long sample1ded = sample1;
	    long sample2ded = sample2;
	    byte shift = 15;
	    long down = (long)Math.pow(2,16); // 65536;
	    long pos_down_sp = down/2;
	    byte sp = (byte)(sample1 == 0 ? 0 : Math.abs(sample1) / sample1);
	    byte sp2 = (byte)(sample2 == 0 ? 0 : Math.abs(sample2) / sample2);
	    long sumdown;
	    // Also covers two zero samples, where sp is 0 and the result is 0 + 0.
	    if(sp == sp2){
	        sumdown = (sample1ded + sample2ded - (sample1ded * sample2ded >> shift) * sp) ;
	        if (Math.abs(sumdown) >= pos_down_sp){
	            sumdown = sp * (pos_down_sp - 1);
	        }
	    }else{
	        // A zero sample has a sign of 0, so pairing it with a non-zero sample also lands here;
	        // for 0 and -16384 the formula below yields -16384, leaving the other sample
	        // unchanged.
	        long shifted1 = sample1ded + pos_down_sp;
	        long shifted2 = sample2ded + pos_down_sp;
	        long product = shifted1 * shifted2 >> shift;
	        if (shifted1 >= pos_down_sp || shifted2 >= pos_down_sp){
	            sumdown = (shifted1 + shifted2) * 2 - product - down - pos_down_sp;
	        } else {
	            sumdown = product - pos_down_sp;
	        }
	    }
	    // Final clamp for the differing-sign branch, keeping the result inside the short range
	    // that mergeBuffer casts it to.
	    if (Math.abs(sumdown) >= pos_down_sp){
	        byte sign = (byte)(sumdown == 0 ? 1 : Math.abs(sumdown) / sumdown);
	        sumdown = sign * (pos_down_sp - 1);
	    }
	    return (int) sumdown;
	}

    /**
     * Returns a 1-based position in a fixed list of eight names (Cheerful gives 1, AudioCustomized
     * gives 8) and -1 otherwise, including Original; it does not depend on the getNormalFilters
     * order.
     */
    public static int findFilterId(String name){
        int id = -1;
        AudioFilterName[] audioFilterNames = {AudioFilterName.Cheerful, AudioFilterName.Emotional, AudioFilterName.HipHop,
                AudioFilterName.Woof, AudioFilterName.Meow, AudioFilterName.Quick, AudioFilterName.FilterAdd,
                AudioFilterName.AudioCustomized};
        for(int i = 0; i < audioFilterNames.length; i++){
            if(StringUtils.equals(name, audioFilterNames[i].getValue())){
                id = i + 1;
                break;
            }
        }

        return id;
    }

    /**
     * Index into getNormalFilters, so the result depends on configuration: Original is 0 normally
     * but 1 when AudioCustomized is placed first.
     */
    public static int findNormalFilterIndex(String name) {
        int index = -1;
        for (int i = 0; i < getNormalFilters().length; i ++) {
            if (StringUtils.equals(name, getNormalFilters()[i].getValue())) {
                index = i;
                break;
            }
        }

        return index;
    }

    public static int indexOf(String name) {
        return findNormalFilterIndex(name);
    }

    /**
     * Lazy and unsynchronized; the first call fixes the list for the life of the process.
     */
    public static AudioFilterName[] getNormalFilters() {
        if (normalFilters != null) {
            return normalFilters;
        }

        if (Configure.isCustomizedAudio()) {
            normalFilters = new AudioFilterName[] {AudioFilterName.AudioCustomized, AudioFilterName.Original
                    , AudioFilterName.Cheerful, AudioFilterName.Emotional
                    , AudioFilterName.HipHop, AudioFilterName.Woof
                    , AudioFilterName.Meow, AudioFilterName.Quick};
        } else {
            normalFilters = new AudioFilterName[] {AudioFilterName.Original, AudioFilterName.Cheerful
                    , AudioFilterName.Emotional
                    , AudioFilterName.HipHop, AudioFilterName.Woof
                    , AudioFilterName.Meow, AudioFilterName.Quick};
        }

        return normalFilters;
    }

	/**
	 * Reads each byte pair as a little-endian short, scales data2's sample by gain_B, mixes the
	 * two and writes the result back into data1, which is also the return value. Both arrays need
	 * at least len bytes, and with an odd len the last byte is left as is.
	 */
	public static byte[] mergeBuffer(byte[] data1, byte[] data2, int len, float gain_B) {
		for (int i = 0; i < len - 1; i += 2) {
			short short1 = NumberUtils.readShortInLittleEndian(data1, i);
			short short2 = NumberUtils.readShortInLittleEndian(data2, i);
			short2 = (short) (short2 * gain_B);
			short mixSampleShort = (short) mixSample(short1, short2);
			data1[i] = (byte) mixSampleShort;
			data1[i + 1] = (byte) (mixSampleShort >> 8);
		}
		return data1;
	}

    // 对音频文件覆盖操作。用于添加背景音乐
	private void applyTempoToFile(String inputFilePath1, String inputFilePath2, String outputFilePath) {

        RandomAccessFile os = null;
        RandomAccessFile accessTempFile = null;
        BufferedInputStream bufferedInputStream = null;
        int totalCount = 0;
        try {
            os = new RandomAccessFile(outputFilePath, "rw");
            AudioUtil.writeWaveHeader(os);

            // The voice file drives the loop and fills buffer1; the music stream fills buffer2.
            // Opening it with mode "rw" creates an empty file if the path does not exist.
            accessTempFile = new RandomAccessFile(inputFilePath2, "rw");
            bufferedInputStream = new BufferedInputStream(new FileInputStream(inputFilePath1));

            if (os != null && accessTempFile != null && bufferedInputStream != null) {
                // The mark limit must cover everything left in the music file, or reset() after a
                // full pass could fail. The mark is set after skipping the 44-byte header, so each
                // loop restarts at PCM data.
                int available = bufferedInputStream.available();
                accessTempFile.seek(44);
                bufferedInputStream.skip(44);
                bufferedInputStream.mark(available);

                int len = 8 * 1024;
                byte[] buffer1 = new byte[len];
                byte[] buffer2 = new byte[len];
                int readOneTimeNum = 0;
                while ((readOneTimeNum = accessTempFile.read(buffer1, 0, buffer1.length)) != -1) {
                    int readTempNum = bufferedInputStream.read(buffer2, 0, readOneTimeNum);
                    // A short or -1 read means the music ran out within this block; the rest of
                    // buffer2 is filled from the loop start.
                    if (readTempNum != readOneTimeNum) {
                        if (readTempNum < 0) {
                            readTempNum = 0;
                        }
                        // 读到结尾时回到标记处，从头继续读取
                        bufferedInputStream.reset();
                        readTempNum = fillFromMark(bufferedInputStream, buffer2, readTempNum, readOneTimeNum);
                    }
                    // Only readOneTimeNum bytes are mixed and written, so the output data length
                    // equals the voice data length.
                    byte[] out = mergeBuffer(buffer1, buffer2, readOneTimeNum, tempo);
                    os.write(out, 0, readOneTimeNum);
                    totalCount += readOneTimeNum;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {

            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (accessTempFile != null) {
                try {
                    accessTempFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 写上数据长度
            if (os != null) {
                // totalCount covers PCM bytes only; the 44 header bytes written by writeWaveHeader
                // are not counted.
                AudioUtil.writeBackToHeader(os, totalCount, true);
            }
        }
	}

    /**
     * Copies the music data (inputFilePath1) and then the voice data (inputFilePath2), unmixed, so
     * the output data length is the sum of both.
     */
    private void writePrefixedAudio(String inputFilePath1, String inputFilePath2, String outputFilePath) {

        RandomAccessFile os = null;
        RandomAccessFile accessTempFile = null;
        BufferedInputStream bufferedInputStream = null;
        int totalCount = 0;
        try {
            os = new RandomAccessFile(outputFilePath, "rw");
            AudioUtil.writeWaveHeader(os);

            accessTempFile = new RandomAccessFile(inputFilePath2, "rw");
            bufferedInputStream = new BufferedInputStream(new FileInputStream(inputFilePath1));

            if (os == null || accessTempFile == null || bufferedInputStream == null) {
                return;
            }

            // Both inputs are assumed to have a 44-byte header, which is skipped so only sample
            // data is joined.
            accessTempFile.seek(44);
            bufferedInputStream.skip(44);

            int readOneTimeNum;
            int len = 8 * 1024;
            byte[] buffer = new byte[len];
            while ((readOneTimeNum = bufferedInputStream.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, readOneTimeNum);
                totalCount += readOneTimeNum;
            }

            while ((readOneTimeNum = accessTempFile.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, readOneTimeNum);
                totalCount += readOneTimeNum;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {

            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (accessTempFile != null) {
                try {
                    accessTempFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 写上数据长度
            if (os != null) {
                AudioUtil.writeBackToHeader(os, totalCount, true);
            }
        }
    }

    /**
     * Same as writePrefixedAudio with the order reversed: the voice data first, then the music
     * data.
     */
    private void writeSuffixedAudio(String inputFilePath1, String inputFilePath2, String outputFilePath) {

        RandomAccessFile os = null;
        RandomAccessFile accessTempFile = null;
        BufferedInputStream bufferedInputStream = null;
        int totalCount = 0;
        try {
            os = new RandomAccessFile(outputFilePath, "rw");
            AudioUtil.writeWaveHeader(os);

            accessTempFile = new RandomAccessFile(inputFilePath2, "rw");
            bufferedInputStream = new BufferedInputStream(new FileInputStream(inputFilePath1));

            if (os == null || accessTempFile == null || bufferedInputStream == null) {
                return;
            }

            accessTempFile.seek(44);
            bufferedInputStream.skip(44);

            int readOneTimeNum;
            int len = 8 * 1024;
            byte[] buffer = new byte[len];

            while ((readOneTimeNum = accessTempFile.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, readOneTimeNum);
                totalCount += readOneTimeNum;
            }

            while ((readOneTimeNum = bufferedInputStream.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, readOneTimeNum);
                totalCount += readOneTimeNum;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        } finally {

            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (accessTempFile != null) {
                try {
                    accessTempFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // 写上数据长度
            if (os != null) {
                AudioUtil.writeBackToHeader(os, totalCount, true);
            }
        }
    }

	/**
	 * Mixes the input with a filter WAV that repeats to the input's length. AudioCustomized reads
	 * from the app assets, while every other name is read as <name>.wav from the cache directory.
	 */
	private void applyPresetFilter(String inputFilePath, String outputFilePath) {
		RandomAccessFile os = null;
		RandomAccessFile accessUncompressFile = null;
		BufferedInputStream bufferedInputStream = null;
		int totalRead = 0;
		try {
			os = new RandomAccessFile(outputFilePath, "rw");
			AudioUtil.writeWaveHeader(os);
			accessUncompressFile = new RandomAccessFile(inputFilePath, "rw");

            if (StringUtils.equals(filterName, AudioFilterName.AudioCustomized.getValue())) {
                bufferedInputStream = new BufferedInputStream(AppContext.getContext().getAssets().open("filters/audio_filters/" + filterName + ".wav"));
            } else {
                // Called before the cached WAV is opened; opening fails with an exception if the
                // file is missing.
                MusicFilterInitializer.getInstance().isInitializedSync(filterName);
                String filterFile = AppContext.getContext().getCacheDir().getPath() + File.separator
                            + filterName + ".wav";
                bufferedInputStream = new BufferedInputStream(new FileInputStream(filterFile));
            }

			int len = 8 * 1024;
			if (os == null || accessUncompressFile == null || bufferedInputStream == null) {
				return;
			}

            int available = bufferedInputStream.available();
			accessUncompressFile.seek(44);
            bufferedInputStream.skip(44);
            bufferedInputStream.mark(available);

			byte[] buffer1 = new byte[len];
			byte[] buffer2 = new byte[len];
			int readOneTimeNum = 0;
			int currentReadNum = 0;
			// The input recording sets the output length; the filter audio repeats via reset() and
			// fillFromMark.
			while ((readOneTimeNum = accessUncompressFile.read(buffer1, 0, buffer1.length)) != -1) {
				currentReadNum = bufferedInputStream.read(buffer2, 0, readOneTimeNum);
				if (currentReadNum != readOneTimeNum) {
					if (currentReadNum < 0) {
						currentReadNum = 0;
					}

                    // 滤镜音频读完后回到标记处，从头继续读取
                    bufferedInputStream.reset();
					currentReadNum = fillFromMark(bufferedInputStream, buffer2, currentReadNum, readOneTimeNum);
				}

				byte[] out = mergeBuffer(buffer1, buffer2, readOneTimeNum, tempo);
				os.write(out, 0, readOneTimeNum);
				totalRead += readOneTimeNum;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// If the failure came before any data was written, the output is closed and deleted,
			// and os is set to null so finally does not patch a header for a file that no longer
			// exists; partial output keeps a patched header.
			if (os != null && totalRead == 0) {
				try {
					os.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
				os = null;
				new File(outputFilePath).delete();
			}
		} finally {
			if (bufferedInputStream != null) {
				try {
					bufferedInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (accessUncompressFile != null) {
				try {
					accessUncompressFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (os != null) {
				AudioUtil.writeBackToHeader(os, totalRead, true);
			}
		}
	}

	/**
	 * Called just after reset(), with offset bytes already in buffer, and reads until count bytes
	 * are filled, rewinding to the mark each time the stream ends. Example: count 8192, offset
	 * 1000 and 3000 data bytes after the mark give 4000, 7000, then 8192. If a read right after a
	 * rewind returns nothing, there is no data to repeat, so the rest is zero-filled to avoid
	 * looping forever. Returns the bytes actually read.
	 */
	private static int fillFromMark(BufferedInputStream in, byte[] buffer, int offset, int count) throws IOException {
		// Starts as true because the caller has already called reset() before this method.
		boolean rewound = true;
		while (offset < count) {
			int n = in.read(buffer, offset, count - offset);
			if (n > 0) {
				offset += n;
				rewound = false;
			} else if (rewound) {
				Arrays.fill(buffer, offset, count, (byte) 0);
				break;
			} else {
				in.reset();
				rewound = true;
			}
		}
		return offset;
	}

	/**
	 * Creates and initialises SoundStretch on first use only; releaseSoundStretch deletes it at
	 * the end of each one-input filter() call.
	 */
	private SoundStretch getSoundStretch() {
		if (soundStretch == null) {
			soundStretch = new SoundStretch();
			soundStretch.init();
		}

		return soundStretch;
	}

	/**
	 * Deletes and clears the field under the lock that setNeedCancel also takes, so a concurrent
	 * cancel sees either a live instance or null.
	 */
	private void releaseSoundStretch() {
		synchronized (this) {
			if (soundStretch != null) {
				soundStretch.delete();
				soundStretch = null;
			}
		}
	}

    public String getFilterName() {
        return filterName;
    }

    public boolean getNeedCancel() {
        return needCancel;
    }

    /**
     * Takes effect on the next filter() call, which selects its branch and the preset WAV from
     * this name.
     */
    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    /**
     * cancel() reaches only a SoundStretch that currently exists; the mixing and concatenation
     * methods are not stopped by this call.
     */
    public void setNeedCancel(boolean needCancel) {
        this.needCancel = needCancel;
        synchronized (this) {
            if (soundStretch != null) soundStretch.cancel();
        }
    }
}
