/*
 * Simulates and draws the ball in integer world units, with y as height above the ground and a
 * special check when it crosses x=0. kick turns an angle and power into per-step x and y
 * increments through sineTable. It predicts where the ball comes down with simulate and passes
 * that point to the players. update advances one step per call, bouncing with a third of the
 * stored power until bouncesLeft runs out, and reports ground contact and crossings of x=0 to
 * App.game. draw projects the position through MatchScreen.cameraX and scale and steps the ball,
 * flame, arena and hit animations, using the images from loadImages.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Goalkeeper {
	/**
	 * Indexed by angle/3 from 0 to 30. kick uses [30-step] for the horizontal part and [step] for
	 * the vertical, and shifts the products right by 15.
	 */
	public static char[] sineTable={0x0,0x6B2,0xD61,0x1406,0x1A9C,0x2120,0x278D,0x2DDF,0x340F,0x3A1C,0x4000,0x45B6,0x4B3C,0x508D,0x55A6,0x5A82,0x5F1F,0x6379,0x678D,0x6B59,0x6ED9,0x720C,0x74EF,0x777F,0x79BC,0x7BA3,0x7D33,0x7E6C,0x7F4C,0x7FD3,0x8000};
	
	// 0: at rest, 1: in flight, 2: in flight after a bounce
	public byte state;
	
	public Image ballImage,arenaImage,clashImage,hitImage,flameImage;
	public byte bounceOffset;
	/**
	 * scale divides projected offsets, so a larger value draws the ball nearer the camera origin;
	 * reset sets 39000.
	 */
	public int posX,posY,scale;
	public short power;

	public int speedX,speedY;
	public byte angle;
	public int time,prevTimeSq,timeSq;
	public byte timeStep;
	public int stepX,stepY,targetX;
	public int lastX;
	
	// Kick parameters
	public byte bouncesLeft;

	// Screen position
	public short screenX,screenY;

	// Current movement direction (-1/0/1)
	public byte dir;

	// Predicted landing point
	public int landingMarkerX, landingX;

	public byte flameFrame;
	
	/**
	 * Each row begins with its own length, used as the wrap limit for frameIndex; the frame
	 * numbers follow from index 1.
	 */
	public byte[][] animations={{4,0,1,2},{4,2,1,0},{10,0,0,0,1,1,1,2,2,2},{10,2,2,1,1,0,0,0,0,0},{2,0},{2,3}};
	public byte[] currentFrames;
	public byte frameIndex;
	public boolean atPeak=false;
	public int shotX,shotY;
	public byte hitTimer;
	
	public final void reset(int startX) {
		state=0;
		posX=startX;
		posY=0;
		scale=39000;
			
		currentFrames=animations[4];
		frameIndex=1;
		bounceOffset=0;
		// A startX of 0 counts as the positive side.
		if (startX<0)
			dir=-1;
		else
			dir=1;
		flameFrame=-1;
	}

    /*
	 * Load images for ball and arena
	 */
	public final void loadImages() {
		try {
			// Images
			ballImage=Image.createImage("/bola.png");
			arenaImage=Image.createImage("/arena.png");
			clashImage=Image.createImage("/choque.png");
			hitImage=Image.createImage("/golpe.png");
			flameImage=Image.createImage("/bf.png");
		} catch (Exception ex) {}
	}
	
	public final void unloadImages() {
		ballImage=arenaImage=clashImage=hitImage=flameImage=null;
	}

	// Drawing
	public final void draw(Graphics g) {
		// Example: posX 3900 above cameraX[0] at scale 39000 gives (3900<<10)/39000 = 102, minus 6
		// for mBola = 96.
		screenX=(short)(((posX-MatchScreen.cameraX[0])<<App.factor)/scale-App.mBola);
		screenY=(short)( ((MatchScreen.cameraX[1]-posY)<<App.factor)/scale-App.hBola);
		
		if (flameFrame<0) {
			byte frame=currentFrames[frameIndex];
			g.setClip(screenX,screenY,App.wBola,App.hBola);
			g.drawImage(ballImage,screenX,screenY-(App.hBola*frame),Graphics.TOP | Graphics.LEFT);
		} else {
			screenX-=App.mBolaFuego;
			screenY-=App.mhBolaFuego;
			g.setClip(screenX,screenY,App.wBolaFuego,App.hBolaFuego);
			g.drawImage(flameImage,screenX,screenY-(flameFrame)*App.hBolaFuego,Graphics.TOP | Graphics.LEFT);
			// The flame frame steps 0, 1, 2; after 2 it reaches 3, and 3%3 is 0, so it drops back
			// to 0.
			flameFrame++;if ((flameFrame%3)==0) flameFrame-=3;
		}


		if (bounceOffset!=0) {
			// The clip window slides by bounceOffset, revealing a 6-pixel strip of the arena image
			// that moves with the bounce.
			g.setClip(screenX+bounceOffset+6,screenY-5,6,25);
			g.drawImage(arenaImage,screenX+6,screenY-5,Graphics.TOP | Graphics.HCENTER);

			if ((bounceOffset>-5) && (bounceOffset<5)) {
				g.setClip(-100,-100,200,200);
				g.drawImage(clashImage,screenX+6,31,Graphics.TOP | Graphics.HCENTER);
			}


			// The offset grows by 2*dir per frame and clears once it passes ±40.
			bounceOffset+=(dir<<1);
			if ((bounceOffset<-40) || (bounceOffset>40)) bounceOffset=0;
		}


		frameIndex++;
		// For {4,0,1,2} the index runs 1, 2, 3 and wraps to 1 on reaching 4.
		if (frameIndex==currentFrames[0]) frameIndex=1;
		
		if (hitTimer>0) {
			short hitX=(short)(((shotX-MatchScreen.cameraX[0])<<App.factor)/scale-6);
			short hitY=(short)( ((MatchScreen.cameraX[1]-shotY)<<App.factor)/scale-10);

			g.setClip(hitX,hitY,App.wGolpe,App.hGolpe);
			// hitTimer starts at 8, so the first frame shows row 8>>3 = 1 and the next seven show
			// row 0.
			g.drawImage(hitImage,hitX,hitY-((hitTimer>>3)*App.hGolpe),Graphics.TOP | Graphics.LEFT);

			hitTimer--;
		}
	}

	// Begin kicking the ball at a given angle and power
	public final void kick(int power, int angleDeg, byte dir) {
		flameFrame=-1;
		// Angles above 90 are mirrored, so 120 becomes 60.
		if (angleDeg>90) angleDeg=180-angleDeg;
		
		this.angle=(byte)angleDeg;
		this.dir=dir;
		// Calculate power
		this.power=(short)power;
		// Only the local copy is scaled by 4; this.power keeps the unscaled value that bounces
		// divide by 3.
		power=power<<2;
		
		if (state==0) {
			state=1;
			// Set only from rest, so bounce re-kicks keep counting down; an angle of 30 gives
			// (90-30)/10+1 = 7 bounces.
			bouncesLeft=(byte) ((90-angleDeg)/10+1);
		}
		
		// Trajectory parameters
		int step;
		boolean negative=false;
		if ((step=angleDeg/3)<0) {
			negative=true;
			step=-step;
		}
		speedX=sineTable[30-step];
		speedY=negative ? -sineTable[step] : sineTable[step];
		timeStep=1;
		speedX=power*speedX;
		speedY=power*speedY;
		time=0;
		stepX=dir*((timeStep*speedX)>>15);
		stepY=(speedY*timeStep)>>15;
		prevTimeSq=0;
		atPeak=false;

		// Predict landing
		int ret[];
		if (dir>0)
			ret=simulate(20000);
		else
			ret=simulate(-20000);

		landingX=ret[0];
		// The marker is derived before the random offset, so it shows the unshifted landing point.
		// A simulate that reaches its target without coming down returns 0 here.
		landingMarkerX=landingX/91-5;

		// Random offset, smaller for higher energy
		short offset=(short)(100+((char)System.currentTimeMillis())*(450-(App.game.energy<<5)-(App.game.energy<<1))/65535);
		landingX+=offset;
		
		// Choose the ball's turning animation
		try {
			int anim=(int)(System.currentTimeMillis()&3L);
			currentFrames=animations[anim];
			frameIndex=1;
		} catch (Exception ex) {}
		
		shotX=posX;
		shotY=posY;
		hitTimer=8;
		// Tell the players where the ball will land
		App.game.players.chooseTarget(landingX);
	}
	
	/**
	 * Height on the current arc where the ball reaches atX; a zero stepX lands in the catch and
	 * returns -40.
	 */
	public final int heightAt(int atX) {
		int x;
		try {
			if (atX>posX) x=atX-posX; else x=posX-atX;
			x/=(stepX<0) ? -stepX : stepX;
			// x counts steps to atX. Example: posY 0, stepY 100, timeStep 1, 10 steps gives
			// (100-50)*10 = 500.
			return posY+(stepY-(5*timeStep)*x)*x;
		} catch (Exception ex) {}
		return -40;
	}

	/**
	 * Returns {angle, direction ±1, speed}; v is 160 for angle 20. A targetX of 0 aims at the
	 * partner.
	 */
	public final static short[] computeAim (int player,int targetX,byte angle) {
		short[] aim=new short[3];
		// Players pair as 0 with 1 and 2 with 3: even players add 1, odd players keep player&2.
		byte partner=(byte)(player&2);
		if ((player&1)==0) {
			partner++;
		}
		
		short v=(short) (80+2*(60-angle));

		aim[0]=angle;
		if (targetX==0) targetX=App.game.players.positions[partner][0] ;

		int playerX=App.game.players.positions[player][0];
		// Three quarters of the distance is used. Example: diff 800 gives quarter 200, direction 1
		// and 600/160 = 3 at angle 20.
		int diff=targetX-playerX,quarter=diff>>2;

		if (diff-quarter>0) {
			aim[1]=1;
			aim[2]=(short)((diff-quarter)/v);
		} else {
			aim[1]=-1;
			aim[2]=(short)((-(diff-quarter))/v);
		}

		return aim;
	}

	// Update ball physics
	public final void update() {
		switch (state) {
			case 0:
				return;
			case 1:
			case 2:
				lastX=posX;
				posX+=stepX;
				// Velocidad en vertical
				timeSq = (time*time);
				// From time 0 the drop per step is 5*(t²-(t-1)²): 0, 5, 15, 25, so the fall speeds
				// up each step.
				int s=(timeSq-prevTimeSq)*5;				
				posY+=stepY-s;

				prevTimeSq=timeSq;
				if (s>stepY) atPeak=true;
				if (posY<=0) {
					if (App.game.state==3) {
						App.game.setState(7);
					}
					posY=0;
		
					// Bounce
				 	if ((--bouncesLeft)>0) {
						state=2;
						kick(power/3,this.angle,dir);
					} else state=0;
					
					// Play bouncing animation
					if (state==0) {
						currentFrames=animations[5];
						frameIndex=1;
					}

					// Starts the arena effect in draw in the direction of travel.
					if (bounceOffset==0) bounceOffset=dir;
				}

				// Next
				time+=timeStep;
				
				if (stepX>0) targetX=posX+200; else targetX=posX-200;
				// Triggers when the point 200 ahead lies across x=0 from the previous position.
				// Example: lastX -200 and stepX 50 give posX -150 and targetX 50, so posX jumps to
				// 50.
				if ((targetX>0 && lastX<0) || (targetX<0 && lastX>0)) {
					posX=targetX;

					// Height at the crossing picks the outcome: below 1300 ends play only in game
					// state 3; 1300 to 1999 sends the ball back; 2000 to 2199 deflects it; 2200
					// and above ends play or loses the ball.
					if (posY<2200) {
						if (posY<1300) {
							if (App.game.state==3) {
								App.game.setState(8);
								return;
							}
							} else {
								if (posY<2000) { // Ball bounces back
									dir=0;
									posX-=stepX;
									// A stepX of 100 becomes -50, reversing the ball at half
									// speed.
									stepX=-(stepX>>1);
									lastX=posX;
									return;
								} else { // Ball is deflected upwards
									 posX+=stepX;
									 // kick mirrors angles above 90, so 60+45 = 105 flies at 75.
									 kick(power/3,angle+45,dir);
								     if (App.game.pendingReset) {
										App.game.setState(8);
								     } else {
										App.game.onBallLost(targetX);
								     }
								     return;
								}
							}
						} else {
							if (App.game.players.special) {
								App.game.setState(8);
							} else {
								App.game.onBallLost(targetX);
							}
						}
					}
				
				break;
		}
	}
	
	public final byte angleAt (int v) {
		if (v<0) {
			v=-v;
		}

		short h;
		
		// Example: v 2200 and posY 1100 give 90-10 = 80, minus 6+10 = 64.
		h=(short)(90-v/220);

		return (byte)(h-(6+posY/110));
	}

	// Simulación
	public final int[] simulate(int targetX) {
		int s[]={0,0,0};
		try {
			int x=posX,y=posY,t=time,prevSq=prevTimeSq;
			short i=0;
			// When the ball starts at or below 300, the first step found there is passed over and
			// the loop stops at the next one.
			boolean leavingGround=y<=300;
			
			while(((dir<0 && x>targetX) || (dir>0 && x<targetX))) {
				// Update ball
				x+=stepX;
				int sq=t*t;
				
				y+=stepY-5*(sq-prevSq);

				prevSq=sq;
				if (y<=300) {
					if (!leavingGround) {
						y=300;
						break;
					}
					leavingGround=false;
				}

				// Next
				t+=timeStep;
				i++;
			}

			// x is reported only if the loop stopped at the ground before reaching targetX;
			// otherwise s[0] stays 0.
			if ((targetX<posX && x>targetX) || (targetX>posX && x<targetX)) {
				s[0]=x;
			}

			s[1]=y;
			s[2]=i;
		} catch (Exception ex) {}
		
		return s;
	}
}
