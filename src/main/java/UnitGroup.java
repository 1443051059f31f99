/*
 * Holds the battle units on one side of a fight; subclasses choose units through selectUnit.
 * layout places units on screen slots and resets the turn state. act then runs a turn: every unit
 * starts its turn, and actUnits picks units for a fixed series of action codes and lets each
 * choose an action. collectTargets hands choices to GameUi, and pickTargets takes a random
 * consecutive run. Turns read and change shared state in Battle (instance, paused, flags).
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class UnitGroup
{
  public BattleUnit[] units;
  public short[] extraValues;
  public short extraCount;
  public int actionCount = 0;
  public int averageTime = 0;
  public boolean finished;
  public short header;

  /**
   * Row n - 1 gives the coordinate slots for n units: one unit uses slot 1, and two use slots 0
   * and 2. Groups hold 1 to 5 units.
   */
  private static final byte[][] layouts = { { 1 }, { 0, 2 }, { 0, 1, 2 }, { 0, 2, 3, 4 }, { 0, 1, 2, 3, 4 } };

  /**
   * The highlight sprite sits 10 pixels above the unit's height and the status sprite sits at its
   * height. A Hero of kind 0 also gets a cursor 18 pixels to the right, which is stored as its
   * home.
   */
  public void layout(int[][] coords)
  {
    finished = false;
    actionCount = 0;
    byte[] ids = layouts[(units.length - 1)];

    for (int i = 0; i < units.length; i++)
    {
      units[i].setAnimation(0);
      units[i].sprite.x = coords[ids[i]][0];
      units[i].sprite.y = coords[ids[i]][1];

      units[i].posX = (short)units[i].sprite.x;
      units[i].posY = (short)units[i].sprite.y;

      units[i].highlightSprite.x = units[i].posX;
      units[i].highlightSprite.y = (units[i].posY - units[i].height - 10);

      units[i].statusSprite.x = units[i].posX;
      units[i].statusSprite.y = (units[i].posY - units[i].height);

      if ((units[i] instanceof Hero) && (units[i].kind == 0))
      {
        units[i].cursor.x = (units[i].posX + 18);
        units[i].cursor.y = units[i].posY;

        units[i].homeX = (short)units[i].cursor.x;
        units[i].homeY = (short)units[i].cursor.y;
      }

      // flipX is only ever set to true here and is not cleared for units that are not highlighted.
      if (units[i].highlighted)
      {
        units[i].sprite.flipX = true;
      }

      if (units[i].posX > 88)
      {
      }
    }

    // The average uses integer division: levels 3, 4 and 4 give 11 / 3 = 3.
    averageTime = computeAverageTime();
  }

  /**
   * On an IOException, the fields already read are kept and the error is logged.
   */
  public void readExtra(DataInputStream stream)
  {
    try
    {
      header = stream.readShort();
      extraCount = stream.readShort();

      extraValues = new short[extraCount];

      for (int i = 0; i < extraCount; i++)
        extraValues[i] = stream.readShort();
    }
    catch (IOException e)
    {
      GameAudioUtil.logException(e);
    }
  }

  /**
   * Every sprite is released with hint 3 and all references are dropped, so the group needs new
   * units before its next use.
   */
  public void releaseUnits()
  {
    for (int i = 0; i < units.length; i++)
    {
      units[i].sprite.unload(3);
      units[i].statusSprite.unload(3);
      units[i].highlightSprite.unload(3);

      if ((units[i] instanceof Hero) && (units[i].kind == 0))
      {
        units[i].cursor.unload(3);
        units[i].cursor = null;
      }

      units[i].sprite = null;
      units[i].statusSprite = null;
      units[i].highlightSprite = null;
      units[i] = null;
    }

    units = null;
  }

  public int computeAverageTime()
  {
    int total = 0;

    for (int i = 0; i < units.length; i++)
    {
      total += units[i].level;
    }

    return total / units.length;
  }

  public void act(UnitGroup opponent, boolean wounded)
  {
    // The count goes up even when the group is already finished.
    actionCount += 1;

    if (finished) {
      return;
    }
    for (int i = 0; i < units.length; i++)
    	units[i].startTurn();

    actUnits(opponent, wounded);
    Battle.instance.updateAll();
  }

  /**
   * Codes 22, 18 and 2 are tried in order. The chosen unit steps 4 pixels toward the middle of the
   * screen for two frames, acts, then steps back. When no unit fits, the next code is tried and
   * wounded becomes true. The loop stops when the group finishes (unless Battle.flags bit 4 is
   * set), when an action returns 2, or when extraCount or the opponent's alive count is 0.
   */
  public void actUnits(UnitGroup opponent, boolean wounded)
  {
    boolean done = false;
    int[] actionCodes = { 22, 18, 2 };

    // the action code only advances when no unit can perform the current one
    for (int i = 0; (!done) && (i < 3); )
    {
      BattleUnit unit = null;

      if ((this instanceof Arena))
      {
        if (Battle.paused)
          unit = findAvailable(actionCodes[i]);
        else {
          unit = selectUnit(actionCodes[i]);
        }
      }
      else unit = findAvailable(actionCodes[i]);

      if (unit != null)
      {
        unit.showHighlight = false;

        if (unit.posX < 88)
          unit.sprite.x += 4;
        else {
          unit.sprite.x -= 4;
        }

        GameUi.repeatFrames(2);

        int action = unit.chooseAction(this, opponent, wounded);

        if (unit.posX < 88)
          unit.sprite.x -= 4;
        else {
          unit.sprite.x += 4;
        }

        GameUi.repeatFrames(1);

        if ((finished) && ((Battle.flags & 4) == 0)) {
          done = true;
        }

        if (2 == action) {
          done = true;
        }
      }
      else
      {
        i++;
        wounded = true;
      }

      if ((extraCount == 0) || (opponent.countMarked() == 0)) {
        done = true;
      }
    }
  }

  public abstract BattleUnit selectUnit(int flags);

  /**
   * Returns the first unit that is not pending death and can act for the code, or null if none
   * can.
   */
  public BattleUnit findAvailable(int requiredState)
  {
    for (int i = 0; i < units.length; i++)
    {
      if ((units[i].pendingDeath) || (!units[i].canAct(requiredState)))
        continue;
      return units[i];
    }

    return null;
  }

  /**
   * Candidates that can act, other than the excluded unit, are handed to GameUi.pickUnits, which
   * makes the final choice.
   */
  public BattleUnit[] collectTargets(int requirement, BattleUnit exclude, int maxCount)
  {
    Vector candidates = new Vector(5);

    for (int i = 0; i < units.length; i++)
    {
      if ((units[i].canAct(requirement)) && (units[i] != exclude)) {
        candidates.addElement(units[i]);
      }
    }

    BattleUnit[] targets = new BattleUnit[candidates.size()];

    for (int i = 0; i < candidates.size(); i++) {
      targets[i] = ((BattleUnit)candidates.elementAt(i));
    }

    return GameUi.pickUnits(targets, maxCount, true);
  }

  /**
   * Counts the units whose alive flag is set.
   */
  public short countMarked()
  {
    short result = 0;

    for (int i = 0; i < units.length; i++)
    {
      if (units[i].alive) {
        result = (short)(result + 1);
      }
    }
    return result;
  }

  /**
   * pick is the smaller of maxCount and the number of candidates. The run starts at randomRange(0,
   * n - pick), so it fits inside the list. While paused, a group that is not an Arena fills only
   * slot 0 with the first candidate and leaves the other slots null. With no candidates, an empty
   * array is returned.
   */
  public BattleUnit[] pickTargets(int requirement, BattleUnit exclude, int maxCount)
  {
    Vector candidates = new Vector();

    for (int i = 0; i < units.length; i++)
    {
      if ((units[i] == exclude) || (!units[i].canAct(requirement))) {
        continue;
      }
      candidates.addElement(units[i]);
    }

    int pick = Math.min(maxCount, candidates.size());
    int start = GameAudioUtil.randomRange(0, candidates.size() - pick);

    BattleUnit[] result = new BattleUnit[pick];

    if (Battle.paused)
    {
      if ((this instanceof Arena))
      {
        for (int i = 0; i < pick; i++)
        {
          result[i] = ((BattleUnit)candidates.elementAt(start + i));
        }

      }
      else if (candidates.size() != 0)
      {
        result[0] = ((BattleUnit)candidates.elementAt(0));
      }
    }
    else
    {
      for (int i = 0; i < pick; i++) {
        result[i] = ((BattleUnit)candidates.elementAt(start + i));
      }
    }

    return result;
  }

  /**
   * With no units, this releases the units of every group in Game.battleGroups. Otherwise it
   * resets each unit and sets extraCount to the number of units.
   */
  public void refresh()
  {
    if (units == null)
    {
      for (int i = 0; i < Game.battleGroups.groupCount; i++)
      {
        Game.battleGroups.groups[i].releaseUnits();
      }
    }
    else
    {
      for (int i = 0; i < units.length; i++) {
        units[i].resetForBattle();
      }
      extraCount = (short)units.length;
    }
  }
}
