/**
 * Formats a high score as a fixed 16-character record: the trimmed name, cut or padded with spaces
 * to 10 characters, then the score's digits cut or padded to 6. For example, "BOB" with 950 gives
 * "BOB" plus 7 spaces, then "950" plus 3 spaces.
 */
class HighScore { public final String toString() { byte[] nameBytes = new byte[10];
        byte[] scoreBytes = new byte[6];
        String trimmedName = name.trim();
        String scoreText = Integer.toString(score);
        int i;
        for(i = 0; i < 10 && i < trimmedName.length(); i++) {
            nameBytes[i] = (byte)trimmedName.charAt(i);
        }
        for(; i < 10; i++) {
            nameBytes[i] = (byte)' ';
        }
        for(i = 0; i < 6 && i < scoreText.length(); i++) {
            scoreBytes[i] = (byte)scoreText.charAt(i);
        }
        for(; i < 6; i++) {
            scoreBytes[i] = (byte)' ';
        }
        return new String(nameBytes) + new String(scoreBytes);
    }

    String name;
    int score;
}
