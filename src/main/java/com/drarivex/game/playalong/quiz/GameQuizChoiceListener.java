package com.drarivex.game.playalong.quiz;

/**
 * Told by each GameQuizChoice when it is tapped and when its layout is done.
 */
public interface GameQuizChoiceListener {
    public void userClickedQuizChoice(int choice_index);

    public void choiceLayoutCompleted(int choice_index);
}
