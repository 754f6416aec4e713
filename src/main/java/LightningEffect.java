/*
 * Builds a random forked lightning bolt as polylines and plays it as a looping animation on a
 * Graphics surface. generate resets the arrays and calls growBranch, which extends each branch
 * downward and spawns forks depth-first into the next free slot. animate, called once per tick,
 * draws a third, then two thirds, then the whole bolt until drawFrames, flashes the screen white
 * near the cycle end, and regenerates at cycleFrames.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class LightningEffect
{
	protected Random random;
	int[] colors =
		{ 16777215, 16777215, 16777215, 16777215, 16777215 };
	int lineColor;
	boolean drawEnabled = true;
	private int branchCount;
	int[][][] branches; /* branches, points, x or y */
	int[] branchLengths;
	private final byte offState = 0;
	private final byte onState = 1;
	public int frame = 0;

	public LightningEffect(Random random)
	{
		this.random = random;
	}

	public void generate(int x, int y, int minOffsetX, int maxOffsetX, int minOffsetY, int maxOffsetY, int pointCount, int maxBranches)
	{
		this.branches = new int[maxBranches][pointCount][2];
		this.branchLengths = new int[maxBranches];
		this.branchCount = 0;
		this.lineColor = this.colors[randomRange(0, 5)];
		growBranch(this.branchCount, x + randomRange(minOffsetX, maxOffsetX), y + randomRange(minOffsetY, maxOffsetY), pointCount, 0, maxBranches);
	}

	void growBranch(int index, int startX, int startY, int length, int drift, int maxBranches)
	{
		this.branchLengths[index] = length;
		this.branches[index][0][0] = startX;
		this.branches[index][0][1] = startY;
		int minStep = drift - randomRange(1, 5);
		int maxStep = drift + randomRange(1, 5);
		for (int k = 1; k < length; k++)
		{
			// Each step drops y by 8 to 10 and shifts x within [minStep+3, maxStep+3); since
			// maxStep exceeds minStep by at least 2, that range is never empty.
			this.branches[index][k][0] = (this.branches[index][(k - 1)][0] + randomRange(minStep + 3, maxStep + 3));
			this.branches[index][k][1] = (this.branches[index][(k - 1)][1] + randomRange(8, 11));
			// the trunk forks more often than the side branches
			if ((((randomRange(0, 3) == 0) && (index == 0)) || ((randomRange(0, 12) == 0) && (index != 0))) && (this.branchCount < maxBranches - 1))
			{
				// Incrementing before recursing claims the next slot, and the maxBranches - 1
				// bound keeps it inside the arrays; the fork fills completely before its parent
				// continues.
				this.branchCount += 1;
				growBranch(this.branchCount, this.branches[index][k][0], this.branches[index][k][1], randomRange(length / 5, length), drift + randomRange(-5, 5), maxBranches);
			}
		}
	}

	void animate(Graphics g, int x, int y, int minOffsetX, int maxOffsetX, int minOffsetY, int maxOffsetY, int drawFrames, int cycleFrames, int width, int height, int pointCount, int maxBranches)
	{
		if (this.frame == 1)
			drawBranches(g, 1, 3);
		else if (this.frame == 2)
			drawBranches(g, 2, 3);
		else if (this.frame < drawFrames)
			drawBranches(g, 1, 1);
		else if (this.frame == cycleFrames - 2)
		{
			g.setColor(16777215);
			g.fillRect(0, 0, width, height);
		} else if (this.frame == cycleFrames - 4)
		{
			g.setColor(16777215);
			g.fillRect(0, 0, width, height);
		} else if (this.frame == cycleFrames)
		{
			// Resetting to 0 here, followed by the increment below, makes the next tick frame 1,
			// so each new bolt starts with its partial draw.
			this.frame = 0;
			g.setColor(16777215);
			g.fillRect(0, 0, width, height);
			generate(x, y, minOffsetX, maxOffsetX, minOffsetY, maxOffsetY, pointCount, maxBranches);
		}
		this.frame += 1;
	}

	protected void drawBranches(Graphics g, int part, int parts)
	{
		if ((this.branches == null) || (!this.drawEnabled))
			return;
		g.setColor(this.lineColor);
		// For part 1 of 3 with branchCount 5, only branches 0 and 1, and the first third of each
		// one's points, are drawn.
		for (int i = 0; i < (this.branchCount + 1) * part / parts; i++)
			for (int j = 1; j < this.branchLengths[i] * part / parts; j++)
			{
				g.drawLine(this.branches[i][(j - 1)][0], this.branches[i][(j - 1)][1], this.branches[i][j][0], this.branches[i][j][1]);
				if (i != 0)
					continue;
				g.drawLine(this.branches[i][(j - 1)][0] + 1, this.branches[i][(j - 1)][1], this.branches[i][j][0] + 1, this.branches[i][j][1]);
			}
	}

	protected int randomRange(int min, int max)
	{
		// Masking the sign bit keeps the remainder non-negative, giving min to max - 1, so max
		// must exceed min.
		return min + (this.random.nextInt() & 0x7FFFFFFF) % (max - min);
	}
}
