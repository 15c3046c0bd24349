/*
 * Turns chat text into emoticons by matching two- or three-character symbols that begin with ':'
 * or ';' against parallel tables indexed by emoticon number. string2Symbol rebuilds the text,
 * swapping each match for a span from str2sym that draws the image over the symbol's own
 * characters. string2SymbolList runs the same scan but only reports where each match starts and
 * ends and which number it has. In both, the first character picks a group, the two-character
 * prefix in sts picks an entry, and four entries also need a third character.
 */
package com.eldatro.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.eldatro.R;
import com.eldatro.util.Str2Emo;
import com.eldatro.util.SystemUtils;

import java.util.ArrayList;

public class ChatEmotion {

	/**
	 * Index k here, in EMO_SYMBOLS, in sts and in the char tables below all describe the same
	 * emoticon, so every table must keep 27 entries in this order.
	 */
	public static final Integer[] EMO_IMAGES = new Integer[] {
		R.drawable.emo_000_angry, R.drawable.emo_001_panic, R.drawable.emo_002_apathy, R.drawable.emo_003_applause,
		R.drawable.emo_004_surprised, R.drawable.emo_005_agony, R.drawable.emo_006_cry, R.drawable.emo_007_frustrated,
		R.drawable.emo_008_embarassed, R.drawable.emo_009_kiss, R.drawable.emo_010_laugh, R.drawable.emo_011_pity,
		R.drawable.emo_012_mischief, R.drawable.emo_013_drooling, R.drawable.emo_014_shy, R.drawable.emo_015_smile,
		R.drawable.emo_016_depressed, R.drawable.emo_017_sweating, R.drawable.emo_018_chuckle, R.drawable.emo_019_yawn,
		R.drawable.emo_020_bye, R.drawable.emo_021_like, R.drawable.emo_022_victory, R.drawable.emo_023_present,
		R.drawable.emo_024_rice, R.drawable.emo_025_moon, R.drawable.emo_026_sun,
	};
	
	/**
	 * str2sym puts this text under the image, so its length sets how many characters the span
	 * covers.
	 */
	public static final String[] EMO_SYMBOLS = new String[] {
        ":@", ":}", ":#", ":{",
        ":O", ":+", ":'(",
        ":S", ":%", ":>", 
        ":)", ":T", ":]", ":&", 
        ";)", ":P", ":(", ";[(", 
        ":$", ":<", ";88", ";W", 
        ";OK", ";R", ";T", ";Y", 
        ";K",
    };
	
	/**
	 * Two-character prefix of each EMO_SYMBOLS entry and the key both scanners compare against;
	 * for example ";88" becomes ";8", so three-character symbols match here first and then need
	 * their third character checked.
	 */
	public static final String[] sts = new String[] {
        ":@", ":}", ":#", ":{", 
        ":O", ":+", ":'", 
        ":S", ":%", ":>", 
        ":)", ":T", ":]", ":&", 
        ";)", ":P", ":(", ";[", 
        ":$", ":<", ";8", ";W", 
        ";O", ";R", ";T", ";Y", 
        ";K",
    };
    
    private static final char[] symbolFirstChars = new char[] {
        ':', ';'
    };    
    private static final int symbolFirstCharCount = symbolFirstChars.length;
    
    private static final char[] symbolSecondChars = new char[] {
        '@', '}', '#', '{',
        'O', '+', '\'',
        'S', '%', '>',
        ')', 'T', ']', '&',
        ')', 'P', '(', '[',
        '$', '<', '8', 'W',
        'O', 'R', 'T', 'Y',  
        'K',
    };   
    
    /**
     * A space marks a two-character symbol; only the entries at secondIds are read.
     */
    private static final char[] symbolThirdChars = new char[] {
        ' ', ' ', ' ', ' ',
        ' ', ' ', '(',
        ' ', ' ', ' ',
        ' ', ' ', ' ', ' ',
        ' ', ' ', '(', ' ',
        ' ', ' ', '8', ' ',
        'K', ' ', ' ', ' ', 
        ' ',
    };

    /**
     * Numbers whose symbol starts with ':', while firstIdsB holds those starting with ';'; the
     * order must follow symbolFirstChars because firstGroups[j] is picked by the index j of the
     * matched first character.
     */
    private static final int[] firstIdsA = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16, 18, 19 };
    private static final int[] firstIdsB = { 14, 17, 20, 21, 22, 23, 24, 25, 26 };
    private static final int[][] firstGroups = {
            firstIdsA, firstIdsB
    };
    
    // symbols that need a third character
    private static final int[] secondIds = { 6, 17, 20, 22 };
    private static final int[][] secondGroups = {
            secondIds
    };
    
    /**
     * Every character that is not part of a recognised symbol is copied as is; a null string
     * throws NullPointerException at toCharArray.
     */
    public static SpannableString string2Symbol(Context context, String string) {
            
        char[] chars = string.toCharArray();
        int length = chars.length;
        
        char firstChar = '\0';
        char secondChar = '\0';
        char thirdChar = '\0';
        
        SpannableStringBuilder sb = new SpannableStringBuilder();
        //最多连续的三个字符
        for(int i=0; i<length; i++) {
        	//第一个字符
        	char ch = chars[i];
        	// For ':' the loop stops at j=0; for ';' the j=0 pass clears firstChar and j=1
        	// matches; if neither matches, firstChar stays '\0' and the check after the loop
        	// copies ch.
        	for(int j=0; j<symbolFirstCharCount; j++) {
        		firstChar = symbolFirstChars[j];
        		if(ch == firstChar) {
        			// A first character in the last position has no partner, so it is copied as
        			// text.
        			if(i < length-1) {
    		            //第二个字符
        				int pos = i + 1;
            			char ch2 = chars[pos];
            			int[] ids = firstGroups[j];
            			//符号组
            			for(int k=0; k<ids.length; k++) {
            				secondChar = symbolSecondChars[ids[k]];
            				String temp = String.valueOf(ch) + String.valueOf(ch2);
            				String symbol = sts[ids[k]];
            				// When no entry matches, each pass leaves secondChar as '\0', so the
            				// check after the loop copies ch alone.
            				if(symbol.equals(temp)) {
            					/** 添加表情 **/
            					if(ids[k] == secondGroups[0][0] || ids[k] == secondGroups[0][1] || ids[k] == secondGroups[0][2] || ids[k] == secondGroups[0][3]) {
            						// The four ids tested above are exactly secondIds. If the pair
            						// ends the text, as with a trailing ":'", only ch is copied
            						// and the next pass reads the second character on its own.
            						if(i < length-2) {
		            	            	//第三个字符
		    	        				pos++;
		    	        				char ch3 = chars[pos];
		    	        				ids = secondGroups[0];
		    	        				for(int x=0; x<ids.length; x++) {
		    	        					thirdChar = symbolThirdChars[ids[x]];
		    	        					// The sts check is needed because two entries share
		    	        					// '(' as third character: for ";[(" the pass for id 6
		    	        					// fails on ":'" against ";[", and the pass for id 17
		    	        					// matches.
		    	        					if(ch3 == thirdChar && symbol.equals(sts[ids[x]])) {
		    	        						sb.append(str2sym(context, ids[x]));
		    	        						// Skips past the third character; the loop's i++
		    	        						// then moves to the next unread one.
		    	        						i = pos;
		    	    	        				break;
		    	        					}
		    	        					thirdChar = '\0';
		    	        				}
		    	        				// The last unmatched pass cleared thirdChar, so only ch is
		    	        				// copied and the second character is scanned again; ";OX"
		    	        				// keeps ';' and then reads 'O' as plain text.
		    	        				if(thirdChar == '\0') {
		    	        					sb.append(ch);
		    	        				}
		    	        				break;
            						} else {
           	        					sb.append(ch);
	            	        			break;
	            	        		}
            					} else {
            						// For example ":)" at i=3 adds the span for number 10 and sets
            						// i to 4, so scanning resumes at 5.
            						sb.append(str2sym(context, ids[k]));
            						i = pos;
            						break;
            					}
            				} else {
            					secondChar = '\0';
            				}
            			}
            			if(secondChar == '\0') {
        					sb.append(ch);
            			}
            			break;
        			} else {
        				sb.append(ch);
        				break;
        			}
        		} else {
        			firstChar = '\0';
        		}
        	}
        	if(firstChar == '\0') {
            	sb.append(ch);
            }
        }
        return SpannableString.valueOf(sb);
    }
    
    /**
     * Start is the index of the first character and end the index of the last one, inclusive, so
     * ":)" at 3 gives start 3, end 4, position 10.
     */
    public static ArrayList<Str2Emo> string2SymbolList(Context context, String string) {
    	
    	ArrayList<Str2Emo> str2EmoList = new ArrayList<Str2Emo>();
        Str2Emo str2Emo = null;
        
        char[] chars = string.toCharArray();
        int length = chars.length;
        char firstChar = '\0';
        char secondChar = '\0';
        char thirdChar = '\0';
        
        //最多连续的三个字符
        for(int i=0; i<length; i++) {
        	//第一个字符
        	char ch = chars[i];
        	for(int j=0; j<symbolFirstCharCount; j++) {
        		firstChar = symbolFirstChars[j];
        		if(ch == firstChar) {
        			if(i < length-1) {
    		            //第二个字符
        				int pos = i + 1;
            			char ch2 = chars[pos];
            			int[] ids = firstGroups[j];
            			//符号组
            			for(int k=0; k<ids.length; k++) {
            				secondChar = symbolSecondChars[ids[k]];
            				String temp = String.valueOf(ch) + String.valueOf(ch2);
            				String symbol = sts[ids[k]];
            				if(symbol.equals(temp)) {
            					/** 添加表情 **/
            					if(ids[k] == secondGroups[0][0] || ids[k] == secondGroups[0][1] || ids[k] == secondGroups[0][2] || ids[k] == secondGroups[0][3]) {
            						// With the third character missing or wrong nothing is
            						// recorded and i moves on by one.
            						if(i < length-2) {
		            	            	//第三个字符
		    	        				pos++;
		    	        				char ch3 = chars[pos];
		    	        				ids = secondGroups[0];
		    	        				for(int x=0; x<ids.length; x++) {
		    	        					thirdChar = symbolThirdChars[ids[x]];
		    	        					if(ch3 == thirdChar && symbol.equals(sts[ids[x]])) {
		    	        						str2Emo = new Str2Emo();
		    	        						str2Emo.setStart(i);
		    	        						str2Emo.setEnd(pos);
		    	        						str2Emo.setPosition(ids[x]);
		    	        						str2EmoList.add(str2Emo);
		    	        						i = pos;
		    	    	        				break;
		    	        					}
		    	        				}
            						}
            					} else {
		        					str2Emo = new Str2Emo();
		        					str2Emo.setStart(i);
		        					str2Emo.setEnd(pos);
		        					str2Emo.setPosition(ids[k]);
		        					str2EmoList.add(str2Emo);
		        					i = pos;
            					}
            					break;
            				}
            			}
        			}
        			// After a first-character match the other first character cannot match too, so
        			// the loop stops.
        			break;
        		}
        	}
        }
        return str2EmoList;
    }
    
    /**
     * position must lie in 0..26 or the array access throws.
     */
    public static SpannableString str2sym(Context context, int position) {
    	Drawable d = context.getResources().getDrawable(EMO_IMAGES[position]);
    	// Both sides come from SystemUtils.Dip2Px(context, 20), so every emoticon gets the same
    	// square box.
    	d.setBounds(0, 0, SystemUtils.Dip2Px(context, 20), SystemUtils.Dip2Px(context, 20));
		ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
		SpannableString ss = new SpannableString(EMO_SYMBOLS[position]);
		// The exclusive flags keep text inserted at either edge outside the span.
		ss.setSpan(span, 0, EMO_SYMBOLS[position].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return ss;
    }
}
