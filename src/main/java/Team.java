/*
 * Keeps a three-slot team: names, ids and stat rows per slot, the Courier objects built from them,
 * and two slot indices. One index marks the highlighted player and the other the key-controlled
 * player, with -1 meaning none. Courier kind 11 marks the controlled player and 10 any other, and
 * selection skips the kind 11 player.
 */
import java.util.Vector;

public final class Team
{
	public String name = null;
	public String[] playerNames = null;
	public int[] playerIds = null;
	public int selected = -1;
	public int controlledIndex = -1;
	public int type = 0;
	public int index = 0;
	public int score;

	public Vector players = null;

	public byte stats[][] = null;

	/**
	 * Creates a new instance of Team.
	 */
	public Team(String name, int type)
	{
		this.name = name;
		this.type = type;
		this.playerNames = new String[3];
		this.playerIds = new int[3];
		this.players = new Vector();
		this.stats = new byte[3][3];
		// Type 1 fills the slots from GameState.rosterIds, which must hold at most three ids.
		if (type == 1) {
			initPlayers();
		}
	}

	/**
	 * @param playerId
	 * @param position
	 */
	public final void
	setPlayer(int playerId, int position)
	{
		playerNames[position] = GameState.nameTable[playerId];
		playerIds[position] = playerId;
		// The stat row is the table's own array, not a copy, so a change made through either one
		// shows in the other.
		stats[position] = GameState.statTable[playerId];
	}

	public final boolean
	hasPlayer(int playerId)
	{
		// Slots never set hold id 0, so hasPlayer(0) is true for them.
		for (int i = 0; i < this.playerIds.length; i++) {
			if (playerId == this.playerIds[i]) return true;
		}
		return false;
	}

	/* Initializes the players. */
	public final void
	initPlayers()
	{
		for (int i = 0; i < GameState.rosterIds.length; i++) {
			setPlayer(GameState.rosterIds[i], i);
		}
	}

	public final Courier
	addPlayer(String name, int initialX, int initialY, int kind,
		GameScreen world)
	{
		// The slot is the count of players already added, so at most three can be added, and their
		// order decides which stats row each one gets.
		byte index = (byte)players.size();
		Courier player = new Courier(index, this, name, initialX,
									initialY, kind, world);
		player.applyStats(this.stats[index][0], this.stats[index][1],
						this.stats[index][2]);
		players.addElement(player);
		if (kind == 11) this.controlledIndex = index;
		return player;
	}


	public final Courier
	getSelected()
	{
		if (selected != -1) {
			return ((Courier)players.elementAt(selected));
		}
		return null;
	}

	/** Selects the next player in the team. */
	public final void
	selectNext()
	{
		int previous = selected;
		if (previous != -1) {
			((Courier)players.elementAt(previous)).highlighted = false;
			selected = -1;
		}

		/* No selection in states 13 and 16. */
		if (GameState.stateCode == 13 ||
			GameState.stateCode == 16)
		{
			return;
		}
		else if (previous + 1 <= 2 || !GameState.strictSelect) {
			// (previous + 4) % 3 steps through the slots: none goes to 0, and 0, 1, 2 go to 1, 2,
			// 0; with strictSelect the step from 2 is skipped and nothing is selected. Landing on
			// the kind 11 player recurses once more to skip it.
			Courier player = (Courier)players.elementAt((previous + 4) % 3);
			player.highlighted = true;
			selected = (previous + 4) % 3;
			if (player.kind == 11) selectNext();
		}
	}

	/** Selects a player by key input. */
	public final void
	selectByKey(int index)
	{
		if (GameState.stateCode == 13 ||
			GameState.stateCode == 16)
		{
			return;
		}

		if (selected != -1) {
			((Courier)players.elementAt(selected)).highlighted = false;
			selected = -1;
		}

		// Key 8 only clears the selection; keys 3 to 5 select slots 0 to 2.
		if (index == 8) return;

		Courier player = (Courier)players.elementAt(index - 3);
			player.highlighted = true;
		selected = index - 3;
		if (player.kind == 11) selectNext();
	}

	/** Sets the team's key-controlled player. */
	public final void
	setControlled(int index)
	{
		index -= 3;
		int toSet;
		// An index below 3 moves the control to the next slot, and from none to slot 0.
		if (index >= 0) {
			toSet = index;
		}
		else {
			// For example, with controlledIndex 2 and index 1, index becomes -2 and control moves
			// to slot 0.
			toSet = (controlledIndex + 4) % 3;
		}

		// The old controlled player goes back to kind 10 first, so only one player holds kind 11.
		if (controlledIndex >= 0)
			((Courier)players.elementAt(controlledIndex))
					.kind = 10;

		((Courier)players.elementAt(toSet))
		.kind = 11;

		controlledIndex = toSet;
	}

	public final void
	clearControlled()
	{
		if (controlledIndex != -1) {
			((Courier)players.elementAt(controlledIndex))
				.kind = 10;
		}
		controlledIndex = -1;
	}

	public static final Team
	createTeam(int index)
	{
		// Type 0 skips initPlayers; fixed names then replace the slots, and GameState.currentTeam
		// is set to index.
		Team team = new Team(GameState.teamNames[index], 0);
		team.index = index;
		GameState.currentTeam = index;

		team.playerNames = new String[] {"tuffy tuff", "hop dog", "big face"};

		/*Stats*/
		for (int i = 0; i < team.stats.length; i++) {
			for (int j = 0; j < team.stats[i].length; j++) {
				// Each stat comes from randomBetween(index * 10 - 10, index * 10), capped at 120;
				// index 4 draws from randomBetween(30, 40).
				team.stats[i][j] =
					(byte)Math.min(GameState.randomBetween(index * 10 - 10,
														 index * 10), 120);
			}
		}

		/*Player ids*/
		for (int i = 0; i < team.playerIds.length; i++) {
			team.playerIds[i] = GameState.randomBetween(0, 10);
		}
		return team;
	}

	public final String
	toString()
	{
		String text = "";
		String rows = "";

		// Builds one name line, then one line per player: the name followed directly by each stat
		// and " , ".
		text += new StringBuffer("Nazwa: ")
			.append(name)
			.append("\n")
			.toString();

		for (int i = 0; i < stats.length; i++) {
			rows = new StringBuffer(rows)
				.append(playerNames[i])
				.toString();

			for (int j = 0; j < stats[i].length; j++) {
				rows = new StringBuffer(rows)
					.append(stats[i][j])
					.append(" , ")
					.toString();
			}
			rows += "\n";
		}
		text += rows;
		return text;
	}
}
