/*
 * Runs a full-screen Processing game in which one to four players each flap a sprite through
 * scrolling pairs of pipes, each with their own keys. setup loads images, sounds, fonts and saved
 * high scores. draw runs at 30 frames per second and picks a screen from the integer flags game,
 * menu, title and settings, while keyPressed moves between those screens and applies flaps. All
 * state lives in shared fields: per-player arrays are indexed 0 to 3, and per-pipe arrays are
 * sized by setDifficulty, so that method must run before resetPipes or playGame. High scores per
 * difficulty are read from a text file at start and written back when ESC is pressed.
 */
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.sound.SoundFile;

/**
 * Extending PApplet lets Processing call settings, setup, draw and keyPressed on this object; main
 * starts it by passing the class name "draw".
 */
public class draw extends PApplet {

// Images
PImage backgroundImg, pipeTopImg, pipeBottomImg, groundImg, 
       backgroundEasyImg, backgroundMediumImg, backgroundHardImg,
       pipeTopEasyImg, pipeTopMediumImg, pipeTopHardImg, 
       pipeBottomEasyImg, pipeBottomMediumImg, pipeBottomHardImg, 
       groundEasyImg, groundMediumImg, groundHardImg, iconImg, 
       scoreImg, restartImg, restartSelectedImg, menuImg, menuSelectedImg, 
       soundOnImg, soundOffImg, soundOnSelectedImg, soundOffSelectedImg, 
       playImg, playSelectedImg, easyImg, mediumImg, hardImg, 
       easySelectedImg, mediumSelectedImg, hardSelectedImg, leftArrowImg, rightArrowImg,
       musicOnImg, musicOffImg, musicOnSelectedImg, musicOffSelectedImg, settingsImg, settingsSelectedImg,
       confirmImg, confirmSelectedImg, p1Img, p2Img, p3Img, p4Img, p1SelectedImg, p2SelectedImg, p3SelectedImg, p4SelectedImg,
       easyScreenImg, mediumScreenImg, hardScreenImg;
/**
 * Holds one sprite per player slot, loaded in loadImages from files numbered 1 to 4; the array
 * must be allocated with length 4 in setup first.
 */
PImage[] playersImg;

// Sounds
SoundFile flapSound, hitSound, scoreSound, wooshSound, themeSound;

// Other
PFont textFont, numbersFont;
/**
 * highscoreColor takes the colour of the player who last beat the stored high score, so the
 * game-over board can draw the new record in that player's colour.
 */
int mainColor, highscoreColor;
/**
 * These are the input and output ranges that draw passes to map() to turn a player's vertical
 * velocity into a tilt angle; textOpacity is the fade-in alpha for "Game Over".
 */
float minRotation, maxRotation, minYVelocity, maxYVelocity, textOpacity;

/**
 * Every per-player array is allocated with length 4 in setup and indexed by player slot 0 to 3,
 * the same index used for players, playersKey and playersImg.
 */
int[] playersX,
      playersY,
      playersYVelocity,
      playersDeadX,
      playersScore,
      playersScoreboardX,
      playersScoreboardY,
      playersScoreY,
      playersKeyY,
      playersColor;
/**
 * Recomputed each frame for living players; dead players keep the last angle, so they lie on the
 * ground at the tilt they had when they died.
 */
float[] playersRotationAngle;

// Difficulty related
int pipeGap, pipesNumber, pipesAppearWidth, pipesAppearGap,
    easyHighscore,
    hardHighscore,
    mediumHighscore;
    
// Time related 
int startTime, elapsedTime,
    wooshSoundTimeout, flapSoundTimeout, highscoreTimeout,
    getReadyTime;
    
// Pipes related
int pipeGroundGap;

// Ground related
int groundX;

// Colision related
int groundColisionY, topColisionY;

// Drawing related
boolean drawLastFrame, showText;

// Sound related
boolean sound, music, playingTheme, playingFlapSound, playingWooshSound;

// Physics related
int ySpeed, xSpeed, jumpSpeed;

// Pipe Y-Position related
boolean nextPipeIsHigh;

// Button related
int gameOverSelectedButton, menuSelectedButton, settingsSelectedButton,
    gameOverButtonsCount, menuButtonsCount, settingsButtonsCount;
    
// Text related
String[] highscores;
/**
 * Holds one of "easy", "medium" or "hard"; it is only ever assigned through setDifficulty, and
 * draw, pipeY and keyPressed branch on it.
 */
String difficulty;

// Screen related
int game, title, menu, settings;

// Pipes related
int pipesX[], pipesY[];

// Players related
boolean players[], playersIsDying[], playersDead[];
/**
 * Prompt strings shown on the player-count menu entry beside each active player's sprite.
 */
String[] playersKey;
/**
 * Indexed [player][pipe] and reallocated by setDifficulty whenever the pipe count changes, so each
 * pipe scores at most once per player until it is recycled.
 */
boolean[][] playersPipesScored;

// Draw every frame
public void draw(){
  // game == 1 is live play. Otherwise menu == 1 shows the title, settings or main menu, and menu
  // == 0 shows the game-over screen.
  if(game == 1){
    // if every player is dead
    if(playersDead[0] && playersDead[1] && playersDead[2] && playersDead[3]){
      // Do the last frame
      drawLastFrame = true;
      
      // And set game to the Game Over screen
      game = 0;
      // menu = 0 together with game = 0 selects the game-over screen rather than the main menu.
      menu = 0;
    }
    
    // The flap sound is throttled: keyPressed sets playingFlapSound and stamps flapSoundTimeout,
    // and once 140 ms pass it is cleared here so another flap may play the sound.
    if(sound && millis() - flapSoundTimeout > 140){
      playingFlapSound = false;
    }
    
    //Draw background
    drawImage(CORNER, backgroundImg, 0, 0);
    
    // drawPipes also leaves imageMode set to CENTER, which drawPlayer relies on because it never
    // sets a mode itself.
    drawPipes(); 
    
    // Loop through every player
    for(int i=0; i<players.length; i++){ 
      if(players[i]){ 
        // The value is the same for every player in the frame; it is also read after this loop to
        // decide whether pipes scroll yet.
        elapsedTime = millis() - startTime;
        
        // If player is alive
        if(!playersDead[i]){
          // During the first getReadyTime (1000 ms) there is no gravity, and keyPressed ignores
          // flaps, so players hang in place while "Get Ready" blinks.
          if(elapsedTime > getReadyTime){
          // Apply gravity
          playersYVelocity[i]+=ySpeed;
          
          } else if(i == 0){
            int blinkInterval = 100;
            // Integer division gives alternating 100 ms windows, for example millis 1234 / 100 =
            // 12, which is even, so the text shows; 1334 gives 13 and it is hidden. Only slot 0
            // draws it, so it appears once per frame.
            boolean isVisible = (millis() / blinkInterval) % 2 == 0;

            if(isVisible) {
              strokeText("Get Ready", width/2, 200, mainColor, 0x00, 110, 4, textFont, CENTER, 255);
            }
          }
          
          // Move player vertically
          playersY[i]+=playersYVelocity[i];
          
          // Map the rotation to character's Y velocity
          playersRotationAngle[i] = map(playersYVelocity[i], minYVelocity, maxYVelocity, minRotation, maxRotation);
          
          // Default value of opacity
          int opacity = 255;
          
          // If the player is dying make the opacity half-value (because the player is still alive)
          if(playersIsDying[i]){
            // A dying player has already hit something but is still falling until it reaches the
            // ground.
            opacity = 155;
          }
          // Draw the player
          drawPlayer(playersX[i], playersY[i], playersRotationAngle[i], playersImg[i], opacity);
          
          // If the player has hit the ground (colision)
          if(playersY[i] > groundColisionY){
            // Then play hit sound
            if(!playersIsDying[i]){
              if(sound){
                hitSound.play();
              }
              playersIsDying[i] = true;
            }
            playersDead[i] = true;
          }
          
          // If the player hits the top of the screen
          if(!playersIsDying[i] && playersY[i] < topColisionY){
            playersIsDying[i] = true;
            if(sound){
              hitSound.play();
            }
            // Cancel its upward velocity so it falls to the ground
            playersYVelocity[i]+= abs(playersYVelocity[i]); 
          }
          
          // If the player is dead (all states)
          } else {
            // Dead players are pinned to the ground line and do not fall further.
            playersYVelocity[i] = 0;
            playersY[i] = groundColisionY;
            
            // Inactive slots are kept dying, so this test is true while at least one active player
            // is neither dying nor dead. Dead bodies then slide left with the world, and
            // everything stops once all are dying.
            if(!playersIsDying[0] || !playersIsDying[1] || !playersIsDying[2] || !playersIsDying[3]){
              playersX[i] -= xSpeed;
            }
            drawPlayer(playersX[i], playersY[i], playersRotationAngle[i], playersImg[i], 155);
          }
        
          // Scores appear only after the get-ready delay, at a fixed left x with one row per slot
          // from playersScoreY.
          if(elapsedTime > getReadyTime){
            int opacity;
            // Harder levels draw the live score more transparently: easy 255, medium 235, hard
            // 200. A player who has died or is dying fades to 15.
            if(difficulty == "easy"){
              opacity = 255;
            } else if(difficulty == "medium"){
              opacity = 235;
            } else{
              opacity = 200;
            }
            
            if(playersDead[i] || playersIsDying[i]){
              opacity = 15;
            }
            
            strokeText(str(playersScore[i]), 100, playersScoreY[i], playersColor[i], 0x00, 80, 4, numbersFont, LEFT, opacity);
          }
        }
    }
      
    // For every pipe
    for(int i=0; i < pipesX.length; i++){
      // if the pipe has left the screen
      if(pipesX[i] + pipeTopImg.width/2 < 0){
        // Reset points
        for(int j=0; j<players.length; j++){
          if(players[j]){
            // Clearing the scored flags lets players score this pipe again after it is moved back
            // to the right.
            playersPipesScored[j][i] = false;
          }
        }
        
        // Recycled pipes are placed one spacing behind their predecessor in the array, with pipe 0
        // following the last pipe. Spacing is pipesAppearWidth / pipesNumber; for example, a 1920
        // px wide screen on easy gives 2120 / 4 = 530 px.
        if(i  == 0){
          // Reset pipes loop
          pipesY[i] = pipeY();
          pipesX[i] = pipesX[pipesX.length-1] + pipesAppearWidth/pipesNumber;
        } else {
          pipesY[i] = pipeY();
          pipesX[i] = pipesX[i-1] + pipesAppearWidth/pipesNumber;
        }
      }
      for(int j=0; j<players.length; j++){
        if(players[j]){
          // Check if the player has passed the pipe
          if(playersX[j] > pipesX[i] && !playersPipesScored[j][i]){
            playersScore[j]++;
            
            if(sound){
              scoreSound.play();
            }
            playersPipesScored[j][i] = true;
          }
          
          // If the player hits a pipe (colision)
          if(abs(playersX[j] - pipesX[i]) < pipeTopImg.width - 20 && abs(playersY[j] - pipesY[i]) > pipeGap - 30){
            // Within 70 px horizontally the player is inside the pipe's column, so the velocity is
            // forced non-negative to make it fall. Farther out it touches the pipe's side and is
            // pushed back 10 px each frame instead.
            if(abs(playersX[j] - pipesX[i]) < 70){
              if(!playersIsDying[j]){
                playersYVelocity[j]+= abs(playersYVelocity[j]); 
                if(sound){
                  hitSound.play();
                }
              }
              // Setting dying after the check makes the sound and velocity change happen only on
              // the first frame of contact.
              playersIsDying[j] = true;
            } else{
              playersX[j]-=10;
              
              if(!playersIsDying[j]){
                if(sound){
                  hitSound.play();
                }
                playersIsDying[j] = true;
              }
            }
          }
        }
      }
      // Apply horizontal velocity
      if(!playersIsDying[0] || !playersIsDying[1] || !playersIsDying[2] || !playersIsDying[3]){
        if(elapsedTime > getReadyTime){
          // At 30 frames per second, an xSpeed of 10 scrolls the world 300 px per second.
          pipesX[i]-=xSpeed;
        }
      }
    }
    // Two copies of the ground are drawn side by side so that one always covers the gap left as
    // the other scrolls.
    drawImage(CENTER, groundImg, groundX, height - groundImg.height/2);
    drawImage(CENTER, groundImg, groundX + groundImg.width, height - groundImg.height/2);
    
    if(!playersIsDying[0] || !playersIsDying[1] || !playersIsDying[2] || !playersIsDying[3]){
      groundX -= xSpeed;
      // Wrapping by width/2 keeps groundX between -width/2 and its start value. This assumes the
      // ground image is at least that wide, so the seam stays hidden.
      if(groundX < -width/2){
        groundX += width/2;
      }
    }
    // These reset the default fill and text size after the strokeText calls above.
    fill(255);
    textSize(40);  
    
  // When game is finished (not active)
  } else {
    // When the game is not active
    
    // Timeout for sound
    if(sound && millis() - wooshSoundTimeout > 100){
     // Like the flap sound, the menu woosh is throttled: keyPressed sets the flag and it is
     // cleared after 100 ms.
     playingWooshSound = false; 
    }
    if(menu == 1){
      drawImage(CORNER, backgroundImg, 0, 0);

      // Draw ground
      drawImage(CENTER, groundImg, groundX, height - groundImg.height/2);
      drawImage(CENTER, groundImg, groundX + groundImg.width, height - groundImg.height/2);
      // The ground keeps scrolling on every menu screen, unlike the game-over screen, where it is
      // drawn still.
      groundX -= xSpeed;
      if(groundX < -width/2){
        groundX += width/2;
      }
      
      // The title screen shows until any key is pressed, because keyPressed clears title on the
      // first key.
      if(title == 1){
        strokeText("FlappyMulti", width/2, height/2, mainColor, 0x00, 150, 4, textFont, CENTER, 255);
        
        int blinkInterval = 300;
        // A 300 ms blink interval makes the hint flash more slowly than the 100 ms "Get Ready"
        // text.
        boolean isVisible = (millis() / blinkInterval) % 2 == 0;

        if(isVisible) {
          strokeText("Use space and arrows to navigate through the menu", width/2, height/2 + 100, mainColor, 0x00, 50, 3, textFont, CENTER, 255);
        }
        
      // If menu is selected
      } else{
      // If settings button is selected
         if(settings == 1){
          strokeText("FlappyMulti", width/2, height/2 - 300, mainColor, 0x00, 150, 4, textFont, CENTER, 255);
          
          // Settings rows are 0 music, 1 sound and 2 confirm. Only the selected row uses the
          // highlighted image, and arrows appear only on the two toggles, since left and right
          // flip them.
          for(int i=0; i<settingsButtonsCount; i++){
            if(i == settingsSelectedButton){
              if(i == 0){
                drawArrows(height/2 - 150);
                if(music){
                  strokeImage(musicOnSelectedImg, width/2, height/2 - 150, 8);
                } else{
                  strokeImage(musicOffSelectedImg, width/2, height/2 - 150, 8);
                }
              } else if(i == 1){
                drawArrows(height/2);
                if(sound){
                  strokeImage(soundOnSelectedImg, width/2, height/2, 8);
                } else{
                   strokeImage(soundOffSelectedImg, width/2, height/2, 8);
                }
              } else if(i == 2){
                strokeImage(confirmSelectedImg, width/2, height/2 + 150, 8);
              }
            } else{
              if(i == 0){
                if(music){
                  strokeImage(musicOnImg, width/2, height/2 - 150, 8);
                } else{
                  strokeImage(musicOffImg, width/2, height/2 - 150, 8);
                }
              } else if(i == 1){
                if(sound){
                  strokeImage(soundOnImg, width/2, height/2, 8);
                } else{
                   strokeImage(soundOffImg, width/2, height/2, 8);
                }
              } else if(i == 2){
                strokeImage(confirmImg, width/2, height/2 + 150, 8);
              }
            }
          }
      // If settings button is not selected 
        }else{    
        strokeText("FlappyMulti", width/2, height/2 - 300, mainColor, 0x00, 150, 4, textFont, CENTER, 255);
        
          // Menu rows are 0 settings, 1 difficulty, 2 player count and 3 play. Selecting
          // difficulty also shows a preview image 500 px to the right.
          for(int i=0; i<menuButtonsCount; i++){
            if(i == menuSelectedButton){
              if(i == 0){
                strokeImage(settingsSelectedImg, width/2, height/2 - 150, 8);
              } else if(i == 1){
                drawArrows(height/2);
                if(difficulty == "easy"){
                  strokeImage(easySelectedImg, width/2, height/2, 8);
                  strokeImage(easyScreenImg, width/2 + 500, height/2 - 85, 10);

                } else if(difficulty == "medium"){
                  strokeImage(mediumSelectedImg, width/2, height/2, 8);
                  strokeImage(mediumScreenImg, width/2 + 500, height/2 - 85, 10);
                } else{
                  strokeImage(hardSelectedImg, width/2, height/2, 8);
                  strokeImage(hardScreenImg, width/2 + 500, height/2 - 85, 10);
                }
              } else if(i == 2){
                // Draw keys for every player
                for(int j=0; j<players.length; j++){
                  if(players[j]){
                    int posX;
                 
                    // Slots 0 and 1 show their keys on the right side, slots 2 and 3 on the left,
                    // at the heights set in playersKeyY.
                    if(j == 0 || j == 1){
                      posX = width/2 + 500;
                    } else{
                     posX = width/2 - 500;
                    }
                   
                    image(playersImg[j], posX, playersKeyY[j], 50, 35);
                    strokeText(playersKey[j], posX, playersKeyY[j]+60, mainColor, 0x00, 50, 3, textFont, CENTER, 255);
                  }
                }
                
                drawArrows(height/2 + 150);
                // Slot 0 is always active and keyPressed only ever fills slots 1 to 3 in order, so
                // these four patterns cover every reachable player count.
                if(!players[1] && !players[2] && !players[3]){
                  strokeImage(p1SelectedImg, width/2, height/2 + 150, 8);
                } else if(players[1] && !players[2] && !players[3]){
                  strokeImage(p2SelectedImg, width/2, height/2 + 150, 8);
                } else if(players[1] && players[2] && !players[3]){
                  strokeImage(p3SelectedImg, width/2, height/2 + 150, 8);
                } else{
                  strokeImage(p4SelectedImg, width/2, height/2 + 150, 8);
                }
              } else if(i == 3){
                strokeImage(playSelectedImg, width/2, height/2 + 300, 8);
              }
            } else{
              if(i == 0){
                strokeImage(settingsImg, width/2, height/2 - 150, 8);
              } else if(i == 1){
                if(difficulty == "easy"){
                  strokeImage(easyImg, width/2, height/2, 8);
                } else if(difficulty == "medium"){
                  strokeImage(mediumImg, width/2, height/2, 8);
                } else{
                  strokeImage(hardImg, width/2, height/2, 8);
                }
              } else if(i == 2){
                if(!players[1] && ! players[2] && !players[3]){
                  strokeImage(p1Img, width/2, height/2 + 150, 8);
                } else if(players[1] && !players[2] && !players[3]){
                  strokeImage(p2Img, width/2, height/2 + 150, 8);
                } else if(players[1] && players[2] && !players[3]){
                  strokeImage(p3Img, width/2, height/2 + 150, 8);
                } else{
                  strokeImage(p4Img, width/2, height/2 + 150, 8);
                }
              } else if(i == 3){
                strokeImage(playImg, width/2, height/2 + 300, 8);
              }
            }
          }    
        }
      }
    // When it's game over
    } else{
      // The frame where every player died was drawn mid-update, so the final scene is repainted
      // once here. Afterwards nothing clears the screen, so the scoreboard drawn later stays
      // visible.
      if(drawLastFrame){
        // Restarting the clock makes every game-over timing below count from the moment of death.
        startTime = millis();
        drawImage(CORNER, backgroundImg, 0, 0);
        
        drawLastFrame = false;
        
        drawPipes();
  
        for(int i=0; i<players.length; i++){
          if(players[i]){
             drawPlayer(playersX[i], playersY[i], playersRotationAngle[i], playersImg[i], 155);
          }
        }
      }
      drawImage(CENTER, groundImg, groundX, height - groundImg.height/2);
      drawImage(CENTER, groundImg, groundX + groundImg.width, height - groundImg.height/2);
      
      elapsedTime = millis() - startTime;
      
      // The text fades in over 500 ms, for example 250 ms gives 250 * 255 / 500 = 127. Because the
      // screen is not cleared, each frame's draw also stacks on the last.
      textOpacity = elapsedTime*255/500;
         
      // Game over text
      strokeText("Game Over", width/2, height/2 - 200, mainColor, 0x00, 120, 4, textFont, CENTER, textOpacity);
      
      // Scoreboard is drawn between 250ms and 300ms
      if(elapsedTime < 300 && 250 < elapsedTime){
        drawImage(CENTER, scoreImg, width/2, height/2);
        
        // Score
        for(int i=0; i<players.length; i++){
          if(players[i]){
            strokeText(str(playersScore[i]), playersScoreboardX[i], playersScoreboardY[i], playersColor[i], 0x00, 50, 3, numbersFont, CENTER, 255);
          }
        }
        
        //Print highscores and new Highscore
        if(difficulty == "easy"){
          // printHighscore returns the possibly raised record, which is stored back into the field
          // that saveHighscores writes.
          easyHighscore = printHighscore(easyHighscore);
        } else if(difficulty == "medium"){
          mediumHighscore = printHighscore(mediumHighscore);
        } else{
          hardHighscore = printHighscore(hardHighscore);
        }
      }
      
      // Timeout for restart and menu to be shown 500ms
      if(elapsedTime > 500){
        // Index 0 is restart on the left and index 1 is menu on the right; the buttons appear only
        // after the 500 ms fade.
        for(int i=0; i < gameOverButtonsCount; i++){
          if(i == gameOverSelectedButton){
            if(i == 0){
              strokeImage(restartSelectedImg, width/2 - 120, height/2 + 300, 8);
            } else{
              strokeImage(menuSelectedImg, width/2 + 120, height/2 + 300, 8);
            }
          } else{
            if(i == 0){
              strokeImage(restartImg, width/2 - 120, height/2 + 300, 8);
            } else{
              strokeImage(menuImg, width/2 + 120, height/2 + 300, 8);
            }
          }
        }
      }
    }
  } 
}

//Draws an image with a given draw mode
public void drawImage(int MODE, PImage image, int x, int y){
  // This sets the mode globally, so any later image() call without its own imageMode inherits it.
  imageMode(MODE);
  image(image, x, y);
}

//Draw prebuilt arrow using left and right arrow image
public void drawArrows(int y){
  imageMode(CENTER);
  image(leftArrowImg, width/2 - 150, y);
  image(rightArrowImg, width/2 + 150, y);
}

// When we need to draw a player
public void drawPlayer(int playerX, int playerY, float playerRotationAngle, PImage playerImg, int opacity){
  // The tint alpha fades the sprite, for example to 155 for dying or dead players. It is reset to
  // 255 at the end so later images are not faded.
  tint(255, opacity);
  pushMatrix();
  
  // Translating first makes rotate() turn the sprite about its own position rather than the screen
  // origin.
  translate(playerX, playerY);
  rotate(playerRotationAngle);
  
  image(playerImg, 0, 0);
  
  popMatrix();
  tint(255, 255);
}

// Loop trough every pipe we have, and draw them
public void drawPipes(){
  for(int i=0; i < pipesX.length; i++){
    // Draw them
    imageMode(CENTER);
    // The top pipe's centre sits half its height plus pipeGap above pipesY, so its lower edge is
    // exactly pipeGap above the gap centre; the bottom pipe mirrors this, for a total opening of 2
    // * pipeGap.
    image(pipeTopImg, pipesX[i], pipesY[i] - (pipeTopImg.height/2 + pipeGap));
    image(pipeBottomImg, pipesX[i], pipesY[i] + (pipeBottomImg.height/2 + pipeGap));
  }  
}

public void strokeImage(PImage img, int x, int y, int borderThickness){
  fill(82, 55, 70);
  rectMode(CENTER);
  // A rounded rectangle with a 15 px corner radius, slightly larger than the image, forms its
  // border. The offset borderThickness / 6 is integer division, so 8 and 10 both give 1 px.
  rect(x - borderThickness/6, y - borderThickness/6, img.width+borderThickness, img.height+borderThickness, 15);
  drawImage(CENTER, img, x, y);
}

//Draws text with an outline and the given opacity
public void strokeText(String message, int x, int y, int fillColor, int strokeColor, int size, int strokeSize, PFont font, int align, float opacity){
  textFont(font);
  textAlign(align);
  textSize(size);
  
  // The message is first drawn five times in the stroke colour at small offsets, with an extra one
  // at twice the offset down-right for a shadow. The real text is then drawn on top, and both use
  // the same opacity.
  fill(strokeColor, opacity);
  text(message, x - strokeSize, y);
  text(message, x, y - strokeSize);
  text(message, x + strokeSize, y);
  text(message, x + strokeSize*2, y + strokeSize*2);
  text(message, x, y + strokeSize);
  fill(fillColor, opacity);
  text(message, x, y);
}

public void setup(){
  // All per-frame speeds and timings in draw assume this rate; for example xSpeed 10 means 300 px
  // per second.
  frameRate(30);
  
  // Change game icon
  iconImg = loadImage("data/images/icon.png");
  surface.setIcon(iconImg);
  
  //Changes the window title
  surface.setTitle("FlappyMulti - A multiplayer Flappy Bird Game");
  
  // Initialise screen variables
  settingsSelectedButton = 0;
  gameOverSelectedButton = 0;
  settings = 0;
  playingFlapSound = false;
  playingTheme = false;
  drawLastFrame = false;
  title = 1;
  menu = 1;
  
  // Physics related
  ySpeed = 3;
  xSpeed = 10;
  jumpSpeed = 25;
  minYVelocity = -25;
  maxYVelocity = 25;
  minRotation = -PI/5;
  maxRotation = PI/5;
  
  // Buttons' counts for every screen
  gameOverButtonsCount = 2; // Restart and Main Menu 
  // The main menu opens with the Play button selected.
  menuSelectedButton = 3; 
  settingsButtonsCount = 3;
  menuButtonsCount = 4;
  
  // High scores related
  highscores = loadStrings("highscores.txt");
  // The file must hold at least three lines, in the order easy, medium, hard, matching
  // saveHighscores.
  easyHighscore = PApplet.parseInt(highscores[0]);
  mediumHighscore = PApplet.parseInt(highscores[1]);
  hardHighscore = PApplet.parseInt(highscores[2]);
  
  // More than one player related
  playersX = new int[4];
  playersY = new int[4];
  playersYVelocity = new int[4];
  playersScore = new int[4];
  playersDeadX = new int[4];
  playersKeyY = new int[4];
  playersImg = new PImage[4];
  
  // Only first player is active
  players = new boolean[4];
  playersDead = new boolean[4];
  playersIsDying = new boolean[4];
  
  // Slot 0 is always active. Inactive slots start dead and dying so that the all-dead and
  // any-flying checks in draw skip them.
  players[0] = true;
  players[1] = players[2] = players[3] =false;
  playersDead[0] = false;
  playersDead[1] = playersDead[2] = playersDead[3] = true;
  playersIsDying[0] = false;
  playersIsDying[1] = playersIsDying[2] = playersIsDying[3] = true;
  
  // Players' colors
  playersColor = new int[4];
  playersColor[0] = color(234, 112, 69);
  playersColor[1] = color(254, 196, 0);
  playersColor[2] = color(55, 127, 190);
  playersColor[3] = color(55, 198, 67);
  
  // Players' keys
  playersKey = new String[4];
  playersKey[0] = "Press 'e' or 'o'";
  playersKey[1] = "Press 'c' or 'm'";
  playersKey[2] = "Press 'a' or 'i'";
  playersKey[3] = "Press 'x' or 'l'";
  playersKeyY[0] = playersKeyY[2] = height/2 - 200;
  playersKeyY[1] = playersKeyY[3] = height/2 - 50;
  
  playersScoreboardY = new int[4];
  playersScoreboardX = new int[4];
  playersScoreY = new int[4];
  // Score slots on the board step 75 px leftward per player, starting 215 px right of centre.
  playersScoreboardX[0] = width/2 + 215;
  playersScoreboardX[1] = width/2 + 140;
  playersScoreboardX[2] = width/2 + 65;
  playersScoreboardX[3] = width/2 - 10;
  playersScoreboardY[0] = playersScoreboardY[1] = playersScoreboardY[2] = playersScoreboardY[3] = height/2 - 32;
  
  playersScoreY[0] = 100;
  playersScoreY[1] = 200;
  playersScoreY[2] = 300;
  playersScoreY[3] = 400;
  
  // Time related
  getReadyTime = 1000;
  // Starting the timeouts at the current time lets the first checks in draw expire them after
  // their short delays.
  wooshSoundTimeout = highscoreTimeout = flapSoundTimeout = millis();
  
  // Colision related
  groundColisionY = height - 160;
  topColisionY = 35;
  
  playersRotationAngle = new float[4];
  pipesAppearGap = 200;
  pipeGroundGap = 50;      
  // Pipes spawn pipesAppearGap (200 px) past the right edge, and this width is split evenly among
  // the pipes for spacing.
  pipesAppearWidth = width + pipesAppearGap; 
  mainColor = color(255,255,255);
  
  // Load all images
  loadImages();

  // Set easy difficulty
  backgroundImg = backgroundEasyImg;
  groundImg = groundEasyImg;
  pipeTopImg = pipeTopEasyImg;
  pipeBottomImg = pipeBottomEasyImg;
  setDifficulty("easy");
  loadSounds();
  
  // Initialise settings
  sound = true;
  music = true;
  if(music && !playingTheme){
    // loop() repeats the theme indefinitely; playingTheme records that it has started so it is not
    // started twice.
    themeSound.loop();
    playingTheme = true;
  }
    
    // Load fonts
  textFont = createFont("data/fonts/text.otf", 32);
  numbersFont = createFont("data/fonts/numbers.ttf", 32);
  textSize(40);
  textFont(textFont);
  fill(255, 255, 255);
}

// Saves high scores and exits the game
public void exitGame() {
  println("Saving highscores...");
  // Highscores are saved before exit() so that scores raised during the session are kept.
  saveHighscores();
  exit();
}

public void resetPipes(){
  for(int i=0; i < pipesX.length; i++){
    // Pipe i starts at pipesAppearWidth plus i spacings, for example on easy at 1920 px wide:
    // 2120, 2650, 3180, 3710.
    pipesX[i] = pipesAppearWidth + i*(pipesAppearWidth/pipesNumber);
    pipesY[i] = pipeY();
    // All four player rows are cleared, active or not, so a newly added player cannot start with
    // stale scored flags.
    playersPipesScored[0][i] = false;
    playersPipesScored[1][i] = false;
    playersPipesScored[2][i] = false;
    playersPipesScored[3][i] = false;
  }
}

// Generate pipes Y position
public int pipeY(){
  if(difficulty == "easy"){
    // On easy each gap centre is random between 2 * pipeGap and height minus 2 * pipeGap minus
    // pipeGroundGap, for example 320 to 710 when height is 1080.
    return (int) random(pipeGap*2, height - pipeGap*2 - pipeGroundGap);
  } else{
    int minY, maxY;
    // Medium and hard alternate between a high band of 300 to 400 px and a low band 400 to 500 px
    // above the bottom edge, so consecutive gaps always jump. The flag flips on every call,
    // including recycled pipes.
    if(nextPipeIsHigh){
      nextPipeIsHigh = false;
      minY = pipeGroundGap*6;
      maxY = pipeGroundGap*8;
    } else{
      nextPipeIsHigh = true;
      minY = height - pipeGroundGap*10;
      maxY = height - pipeGroundGap*8;
    }
   return (int) random(minY, maxY); 
  }
}

public int printHighscore(int highscore){
  // The stored record is drawn first in the main colour; if a player beats it, it is redrawn below
  // in that player's colour.
  strokeText(str(highscore), width/2 + 210, height/2 + 75, mainColor, 0x00, 70, 3, numbersFont, CENTER, 255);
  for(int i=0; i<players.length; i++){
    
    // Each active player is compared against the running record, so with a record of 10 and scores
    // 12 and 15, it becomes 12 then 15 and takes player 2's colour. The one-second timeout keeps
    // the banner showing on the next frame, when the score no longer exceeds the updated record.
    if(players[i] && (playersScore[i] > highscore || millis() - highscoreTimeout < 1000)){       
        if(playersScore[i] > highscore){
          highscore = playersScore[i];
          highscoreColor = playersColor[i];
          highscoreTimeout = millis();
        }  
      strokeText("NEW HIGHSCORE", width/2 + 65, height/2 + 65, mainColor, 0x00, 50, 2, textFont, CENTER, 255);
       strokeText(str(highscore), width/2 + 210, height/2 + 75, highscoreColor, 0x00, 70, 3, numbersFont, CENTER, 255);
    }
  }
  return highscore;
}

// Saves highscores in 'data/highscores.txt'
public void saveHighscores(){
  highscores[0] = str(easyHighscore);
  highscores[1] = str(mediumHighscore);
  highscores[2] = str(hardHighscore);
  // The order easy, medium, hard must match the indexes read back in setup and loadHighscores.
  saveStrings("data/highscores.txt", highscores); 
}

// Loads highscores from 'data/highscores.txt'
public void loadHighscores(){
  highscores = loadStrings("data/highscores.txt");
  easyHighscore = PApplet.parseInt(highscores[0]);
  mediumHighscore = PApplet.parseInt(highscores[1]);
  hardHighscore = PApplet.parseInt(highscores[2]);
}

// When a key is pressed, set the velocity of the player to make it fly :)
public void keyPressed(){
  // Exit game when key = ESC is pressed
  if (keyCode == ESC) {
    // exitGame saves before quitting, so ESC keeps the session's high scores.
    exitGame();
  }
  
  if(game == 1){
      // Flaps are ignored during the get-ready delay and for any player already dying.
      if(elapsedTime > getReadyTime){
      // When 'e' or 'o' is pressed, increase player 1 velocity
        if((key == 'e' || key == 'o') && !playersIsDying[0]){
          // A flap replaces the current velocity with -jumpSpeed instead of adding to it, so rapid
          // presses cannot stack upward speed.
          playersYVelocity[0] = -jumpSpeed;
          // Only one flap sound plays per 140 ms window shared by all players; draw clears the
          // flag.
          if(sound && !playingFlapSound){
            flapSound.play();
            flapSoundTimeout = millis();
            playingFlapSound = true;
          }
        }
        
      // Same as above
        if((key == 'c' || key == 'm') && !playersIsDying[1]){
          playersYVelocity[1] = -jumpSpeed;
          if(sound && !playingFlapSound){
            flapSound.play();
            flapSoundTimeout = millis();
            playingFlapSound = true;
          }
        }
      
      // Same as above
        if((key == 'a' || key == 'i') && !playersIsDying[2]){
          playersYVelocity[2] = -jumpSpeed;
          if(sound && !playingFlapSound){
            flapSound.play();
            flapSoundTimeout = millis();
            playingFlapSound = true;
          }
        }
      
      // Same as above
        if((key == 'x' || key == 'l') && !playersIsDying[3]){
          playersYVelocity[3] = -jumpSpeed;
          if(sound && !playingFlapSound){
            flapSound.play();
            flapSoundTimeout = millis();
            playingFlapSound = true;
          }
        }
      }
    
    // Game is not active
    } else{
      // Every key on a non-game screen plays the woosh, throttled to once per 100 ms.
      if(sound && !playingWooshSound){
        wooshSound.play();
        wooshSoundTimeout = millis();
        playingWooshSound = true;
      }
      
      // If user is in menu
      if(menu == 1){
        if(title == 1){
          title = 0;
        } else if(settings == 1){
          if(keyCode == UP || key == 'z'){
            // Adding the count before the modulo keeps the result non-negative, for example 0 - 1
            // + 3 = 2 wraps to the last row.
            settingsSelectedButton = ((settingsSelectedButton - 1) + settingsButtonsCount) % settingsButtonsCount;
          } else if(keyCode == DOWN || key == 's'){
            settingsSelectedButton = (settingsSelectedButton + 1) % settingsButtonsCount;
          } else{
             if(settingsSelectedButton == 0){
               // Left and right both flip the toggle, since it has only two states.
               if(keyCode == RIGHT || key == 'd' || keyCode == LEFT || key == 'q'){
                 if(music){
                   music = false;
                   playingTheme = false;
                   // Stopping the theme and clearing playingTheme lets the else branch start the
                   // loop again later.
                   themeSound.stop();
                 }else{
                   music = true;
                   themeSound.loop();
                   playingTheme = true;
                 }
               }
             } else if(settingsSelectedButton == 1){
               if(keyCode == RIGHT || key == 'd' || keyCode == LEFT || key == 'q'){
                 if(sound){
                   sound = false;
                 } else{
                   sound = true;
                 }
               }
             } else{
               // Any player's flap key or space confirms and returns to the main menu.
               if(key == 'a' || key == 'i' || key == 'x' || key == 'l' || key == 'e' || key == 'o' || key == 'c' || key == 'm' || key == ' '){
                 settings = 0;
               }
             }
          }
        } else{
          // If the user pressed up or 'z' in menu, go up
          if(keyCode == UP || key == 'z'){
            menuSelectedButton = ((menuSelectedButton - 1) + menuButtonsCount) % menuButtonsCount;
            // If the user pressed down or 's' in menu, go down
          } else if(keyCode == DOWN || key == 's'){
            menuSelectedButton = (menuSelectedButton + 1) % menuButtonsCount;
          } else{
            if(menuSelectedButton == 0){
              // Confirm keys are the eight player keys plus space, so any player can operate the
              // menu.
              if(key == 'a' || key == 'i' || key == 'x' || key == 'l' || key == 'e' || key == 'o' || key == 'c' || key == 'm' || key == ' '){
                settings = 1;
              }
            } else if(menuSelectedButton == 1){
              if(keyCode == RIGHT || key == 'd'){
                // Right steps easy to medium to hard and wraps to easy; left goes the other way.
                // setDifficulty also reallocates the pipe arrays for the new count.
                if(difficulty == "easy"){
                 setDifficulty("medium");
                } else if(difficulty == "medium"){
                  setDifficulty("hard");
                } else{
                 setDifficulty("easy");
                }
              } else if(keyCode == LEFT || key == 'q'){
                if(difficulty == "easy"){
                  setDifficulty("hard");
                } else if(difficulty == "medium"){
                  setDifficulty("easy");
                } else{
                 setDifficulty("medium");
                }
              }
            } else if(menuSelectedButton == 2){
              if(keyCode == RIGHT || key == 'd'){
                // Right cycles 1, 2, 3, 4 players and wraps to 1; left cycles in reverse. Slots
                // are always filled from 1 upward, so only these four patterns occur.
                if(!players[1] && !players[2] && !players[3]){
                 players[1] = true;
                 players[2] = false;
                 players[3] = false;
                } else if(players[1] && !players[2] && !players[3]){
                  players[1] = true;
                  players[2] = true;
                  players[3] = false;
                } else if(players[1] && players[2] && !players[3]){
                 players[1] = true;
                 players[2] = true;
                 players[3] = true;
                } else{
                 players[1] = false;
                 players[2] = false;
                 players[3] = false;
                }
              } else if(keyCode == LEFT || key == 'q'){
                if(!players[1] && !players[2] && !players[3]){
                  players[1] = true;
                  players[2] = true;
                  players[3] = true;
                } else if(players[1] && !players[2] && !players[3]){
                  players[1] = false;
                  players[2] = false;
                  players[3] = false;
                } else if(players[1] && players[2] && !players[3]){
                  players[1] = true;
                  players[2] = false;
                  players[3] = false;
                } else{
                  players[1] = true;
                  players[2] = true;
                  players[3] = false;
                }
              }
            } else if(menuSelectedButton == 3){
              if(key == 'a' || key == 'i' || key == 'x' || key == 'l' || key == 'e' || key == 'o' || key == 'c' || key == 'm' || key == ' '){
                // playGame itself sets menu to 0 and game to 1, so the next frame begins live
                // play.
                menu = 0;
                playGame();
              }
            }
          }
        }
      // If user is in game over
      } else{
        // If the user pressed right or 'd' in menu, go right
        if(keyCode == RIGHT || key == 'd'){
          // With two buttons, stepping either direction toggles between restart and menu.
          gameOverSelectedButton = ((gameOverSelectedButton - 1) + gameOverButtonsCount) % gameOverButtonsCount;
          // If the user pressed left or 'q' in menu, go left
        } else if(keyCode == LEFT || key == 'q'){
          gameOverSelectedButton = (gameOverSelectedButton + 1) % gameOverButtonsCount;
        } else{
          if(key == 'a' || key == 'i' || key == 'x' || key == 'l' || key == 'e' || key == 'o' || key == 'c' || key == 'm' || key == ' '){
            if(gameOverSelectedButton == 0){
              // Restart reuses the current difficulty and player count; menu = 1 returns to the
              // main menu with game still 0.
              playGame();
            } else{
              menu = 1;
            }
          }
        }
      }

  }
}

public void loadImages(){
  for(int i=0; i<playersImg.length; i++){
    // Player sprites are loaded by number, so slot i uses player_(i+1).png; playersImg must
    // already be allocated.
    playersImg[i] = loadImage("data/images/player_" + (i+1) + ".png");
  }
  
  groundEasyImg = loadImage("data/images/ground_easy.png");
  groundMediumImg = loadImage("data/images/ground_medium.png");
  groundHardImg = loadImage("data/images/ground_hard.png");
  
  pipeTopEasyImg = loadImage("data/images/pipe_top_easy.png");
  pipeBottomEasyImg = loadImage("data/images/pipe_bottom_easy.png");
  pipeTopMediumImg = loadImage("data/images/pipe_top_medium.png");
  pipeBottomMediumImg = loadImage("data/images/pipe_bottom_medium.png");
  pipeTopHardImg = loadImage("data/images/pipe_top_hard.png");
  pipeBottomHardImg = loadImage("data/images/pipe_bottom_hard.png");
  
  backgroundEasyImg = loadImage("data/images/background_easy.png");
  backgroundMediumImg = loadImage("data/images/background_medium.png");
  backgroundHardImg = loadImage("data/images/background_hard.png");
  
  scoreImg = loadImage("data/images/score.png");
  
  restartImg = loadImage("data/images/restart.png");
  restartSelectedImg = loadImage("data/images/restart_selected.png");
  
  menuImg = loadImage("data/images/menu.png");
  menuSelectedImg = loadImage("data/images/menu_selected.png");
  
  soundOnImg = loadImage("data/images/sound_on.png");
  soundOffImg = loadImage("data/images/sound_off.png");
  soundOnSelectedImg = loadImage("data/images/sound_on_selected.png");
  soundOffSelectedImg = loadImage("data/images/sound_off_selected.png");
 
  playImg = loadImage("data/images/play.png"); 
  playSelectedImg = loadImage("data/images/play_selected.png");
  
  easyImg = loadImage("data/images/easy.png");
  easySelectedImg = loadImage("data/images/easy_selected.png"); 
  
  mediumImg = loadImage("data/images/medium.png"); 
  mediumSelectedImg = loadImage("data/images/medium_selected.png"); 
  
  hardImg = loadImage("data/images/hard.png"); 
  hardSelectedImg = loadImage("data/images/hard_selected.png"); 
  
  leftArrowImg = loadImage("data/images/left_arrow.png"); 
  rightArrowImg = loadImage("data/images/right_arrow.png");
  
  musicOnImg = loadImage("data/images/music_on.png");
  musicOffImg = loadImage("data/images/music_off.png");
  musicOnSelectedImg = loadImage("data/images/music_on_selected.png");
  musicOffSelectedImg = loadImage("data/images/music_off_selected.png");
  
  settingsImg = loadImage("data/images/settings.png");
  settingsSelectedImg = loadImage("data/images/settings_selected.png");
  
  confirmImg = loadImage("data/images/confirm.png");
  confirmSelectedImg = loadImage("data/images/confirm_selected.png");
  
  p1Img = loadImage("data/images/1_player.png");
  p2Img = loadImage("data/images/2_players.png");
  p3Img = loadImage("data/images/3_players.png");
  p4Img = loadImage("data/images/4_players.png");
  
  p1SelectedImg = loadImage("data/images/1_player_selected.png");
  p2SelectedImg = loadImage("data/images/2_players_selected.png");
  p3SelectedImg = loadImage("data/images/3_players_selected.png");
  p4SelectedImg = loadImage("data/images/4_players_selected.png");
  
  easyScreenImg = loadImage("data/images/easy_screen.png");
  mediumScreenImg = loadImage("data/images/medium_screen.png");
  hardScreenImg = loadImage("data/images/hard_screen.png");
}

public void loadSounds(){
  // Each SoundFile is tied to this sketch; sounds are only played later when the sound flag
  // allows.
  themeSound = new SoundFile(this, "data/sounds/theme.wav");
  flapSound = new SoundFile(this, "data/sounds/flap.wav");
  hitSound = new SoundFile(this, "data/sounds/hit.wav");
  scoreSound = new SoundFile(this,"data/sounds/score.wav");
  wooshSound = new SoundFile(this,"data/sounds/woosh.wav");
}

public void playGame(){
  for(int i=0; i<players.length; i++){
    // Active players are revived with zero velocity and score, while inactive slots are forced
    // dead and dying so draw's checks ignore them.
    if(players[i]){
      playersDead[i] = false;
      playersIsDying[i] = false;
      playersYVelocity[i] = 0;
      playersScore[i] = 0;
      playersDeadX[i] = 0;
    } else{
      playersDead[i] = true;
      playersIsDying[i] = true;
    }
  }
  // Starting positions depend on the player count; with three or four players alternate birds are
  // offset 40 px vertically so sprites do not overlap.
  if(!players[1] && !players[2] && !players[3]){
    playersX[0] = width/2;
    playersY[0] = height/3;
  } else if(players[1] && !players[2] && !players[3]){
    playersX[0] = width/2 + 50;
    playersX[1] = width/2 - 50;
    playersY[0] = playersY[1] = height/3;  
  } else if(players[1] && players[2] && !players[3]){
    playersX[0] = width/2 + 100;
    playersX[1] = width/2;
    playersX[2] = width/2 - 100;
    playersY[0] = height/3;
    playersY[1] = height/3 - 40;
    playersY[2] = height/3;  
  } else{
    playersX[0] = width/2 + 150;
    playersX[1] = width/2 + 50;
    playersX[2] = width/2 - 50;
    playersX[3] = width/2 - 150;
    playersY[0] = height/3 + 40;
    playersY[1] = height/3;
    playersY[2] = height/3 + 40;  
    playersY[3] = height/3; 
  }
  showText = true;
  // A random start decides whether the first medium or hard gap falls in the high or low band.
  nextPipeIsHigh = random(1) > 0.5;
  // resetPipes needs pipe arrays sized by setDifficulty and uses nextPipeIsHigh, so both must be
  // set first.
  resetPipes();
  groundX = -200;
  
  menu = 0;
  game = 1;
  // startTime begins the get-ready delay that draw and keyPressed measure against.
  startTime = millis();
}

/**
 * Sets the pipe count, gap half-height and the matching images for the level, with any unknown
 * name treated as easy.
 */
public void setDifficulty(String difficultyName){
  difficulty = difficultyName;
  if(difficulty == "hard"){
    pipesNumber = 8;
    pipeGap = 145;
    backgroundImg = backgroundHardImg;
    groundImg = groundHardImg;
    pipeTopImg = pipeTopHardImg;
    pipeBottomImg = pipeBottomHardImg;
  } else if(difficulty == "medium"){
    pipesNumber = 6;
    pipeGap = 135;
    backgroundImg = backgroundMediumImg;
    groundImg = groundMediumImg;
    pipeTopImg = pipeTopMediumImg;
    pipeBottomImg = pipeBottomMediumImg;
  } else{
    pipesNumber = 4;
    pipeGap = 160;
    backgroundImg = backgroundEasyImg;
    groundImg = groundEasyImg;
    pipeTopImg = pipeTopEasyImg;
    pipeBottomImg = pipeBottomEasyImg;
  }
  // Reallocating discards the old positions and scored flags, so resetPipes must run before the
  // pipes are drawn again.
  playersPipesScored = new boolean[4][pipesNumber];
  pipesX = new int[pipesNumber];
  pipesY = new int[pipesNumber];
}

public void settings(){
  // fullScreen must be called here rather than in setup, so width and height are the screen size
  // by the time setup runs.
  fullScreen();
}

public static void main(String[] passedArgs){
  String[] appletArgs = {"draw"};
  if(passedArgs != null){
    // Extra command-line arguments are appended after the sketch class name for PApplet.main to
    // handle.
    PApplet.main(concat(appletArgs, passedArgs));
  } else{
    PApplet.main(appletArgs);
  }
}
}
