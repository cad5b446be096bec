/**
 * Builds a fixed 16-char record: the name is cut or space-padded to 10 and the score to 6, e.g.
 * "BOB" with 1200 gives "BOB       1200  ".
 */
class HighScore { public final String toString() { byte[] abyte0 = new byte[10];
        byte[] abyte1 = new byte[6];
        String s = name.trim();
        String s1 = Integer.toString(score);
        int i;
        for(i = 0; i < 10 && i < s.length(); i++) {
            abyte0[i] = (byte)s.charAt(i);
        }
        for(; i < 10; i++) {
            abyte0[i] = (byte)' ';
        }
        for(i = 0; i < 6 && i < s1.length(); i++) {
            abyte1[i] = (byte)s1.charAt(i);
        }
        for(; i < 6; i++) {
            abyte1[i] = (byte)' ';
        }
        return (new StringBuffer()).append(new String(abyte0)).append(new String(abyte1)).toString();
    }

    String name;
    int score;
}
