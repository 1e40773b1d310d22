/*
 * A Processing sketch that turns mouse presses into short microphone recordings, each shown as a
 * circle, and plays them back with a sweeping vertical playhead. A press on empty space above the
 * playhead's bottom limit records into a new Sample through Sonia's LiveInput until release, and
 * draw() plays a sample whenever the playhead crosses its circle, at a rate set by the circle's
 * height. The circles and samples lists are parallel: every add, remove and clear touches both, so
 * index i always pairs a circle with its sound. A cross control deletes circles, two buttons
 * toggle grid snapping, and a slider sets the playhead speed.
 */
import java.util.ArrayList;

import pitaru.sonia_v2_9.LiveInput;
import pitaru.sonia_v2_9.Sample;
import pitaru.sonia_v2_9.Sonia;

import processing.core.PApplet;
import processing.core.PVector;

public class protosound13 extends PApplet {




ArrayList<Circle> circles;
ArrayList<Sample> samples;

int    delta = 0;
/**
 * Only the starting step in pixels per frame; draw() overwrites the playhead speed from the slider
 * on every frame.
 */
float  tempo = 4.0f;

Circle  active;
Linetime linea;
Crossa   crossa1;
SnapButton snapButtonOr;
SnapButton snapButtonVe;
Slider slider;


//settings
int  recTimeSec = 1;
/**
 * True from the press that starts a recording until release; while true, no sample is played.
 */
boolean isRec = false;
boolean pressedOnCircle = false;
/**
 * Toggled by the horizontal-bar button; draws the row grid and snaps circles vertically.
 */
boolean snappy;
/**
 * Toggled by the vertical-bar button; draws the column grid and snaps circles horizontally.
 */
boolean snappx=false;



public void setup() 
{
  size(displayWidth, displayHeight);
  smooth();
  
  // Integer division: with height 1080 the playhead spans y 54 to 918, above the controls row at
  // height/12*11 (990).
  linea = new Linetime(height/20,(height/20)*17, tempo);
  crossa1 = new Crossa(linea.minx+10, (height/12*11), true);
  snapButtonOr = new SnapButton(crossa1.pos.x+390, height/12*11, true);
  snapButtonVe = new SnapButton(snapButtonOr.pos.x+50, height/12*11, false);
  slider = new Slider(crossa1.pos.x+40, height/12*11);

  samples = new ArrayList<Sample>();
  circles = new ArrayList<Circle>();


  // Start Sonia and LiveInput engines.
  Sonia.start(this); 
  // Sonia must be started before LiveInput can record.
  LiveInput.start(); 
}




public void draw() 
{
  background(235);

  
  if(snappy)
  quartiy();
  
  if(snappx)
  quartix();
    
    
  for (int i=0; i<circles.size(); i++) 
  {
    Circle circle = circles.get(i);
  
    // A hit needs the playhead inside the circle's horizontal extent and the circle overlapping
    // the band; at 7.5 px per frame a 35 px circle stays hit for about five frames, and play() is
    // called on each of them.
    if (linea.x < circle.pos.x+circle.rad && linea.x > circle.pos.x-circle.rad &&
        linea.topLimit < circle.pos.y+circle.rad && linea.bottomLimit > circle.pos.y-circle.rad && 
        !isRec ) 
    {
      Sample  sound = samples.get(i);
      sound.play();
      // The diameter jumps to 52.5 and Circle.draw eases it back toward 35.
      circle.cdiam = circle.diam*1.5f;
    }
    
    circle.draw(mouseX, mouseY);
    
    //rate mapping
    float mapRate = (height - circle.pos.y)/height;
    Sample  sound = samples.get(i);
    // Rate is (height - y) / height * 88200: with height 1000 and y 500 it is 44100, and higher
    // circles get higher rates.
    sound.setRate(mapRate*88200);
    
    
    if ( crossa1.isInside(circle.pos.x, circle.pos.y) )
    {
      // Both lists lose the same index, so the pairing holds.
      circles.remove(i);
      samples.remove(i);
    }
  }
  

  
  
  //display snapButtons
  snapButtonOr.display(mouseX, mouseY);
  snapButtonVe.display(mouseX, mouseY);  
  
  
  //display  crossa
   crossa1.display();
  

  //display linetime
  linea.display();
  linea.moove();


  //slider
  slider.display(mouseX,mouseY);
  // The slider's 0–300 length maps to 0–15 px per frame; its initial 150 gives 7.5.
  linea.tempo1 = map(slider.l,0,300,0,15);

  if(mousePressed && pressedOnCircle)
  {
    // Animates the cross only while a held press began on a circle.
    crossa1.inflate();
  }
}

  
public void mousePressed() {
  
  
  
  // Right-clicking a circle appends a circle of the same colours and a sample holding a copy of
  // its frames; the copy goes last, so the press loop below makes the original, not the copy, the
  // dragged circle.
  if (mouseButton == RIGHT) 
  {
    for ( int i=0; i<circles.size(); i++) 
    {
      if ( circles.get(i).isInside( mouseX, mouseY ) )
      {
        active = null;
        Circle  circle = new Circle( mouseX, mouseY);
        circle.col = circles.get(i).col;
        circle.col1 = circles.get(i).col1;

        Sample  sound = samples.get(i);
        Sample  copy  = new Sample( sound.getNumFrames(), sound.getRate() );
        float[] sampleBuffer = new float[ sound.getNumFrames() ] ;
        sound.read( sampleBuffer );
        copy.write ( sampleBuffer );

        circles.add( circle );
        samples.add( copy );

        break;
      }
    }
  } //right button end...
  

// when the sketch is empty...
  if (   circles.size() == 0  && mouseY<linea.bottomLimit)
  {
    // The new circle sits under the mouse, so the later pressedOnCircle check finds it and no
    // second recording starts.
    samples.add( new Sample(44100*recTimeSec) );
    circles.add( new Circle( mouseX, mouseY) );
    LiveInput.startRec( samples.get( samples.size()-1 ) );
    isRec = true;
  }  

  for ( int i=0; i<circles.size(); i++) 
  {
    if ( circles.get(i).isInside( mouseX, mouseY ) )
    {
      // The first circle under the mouse becomes the one mouseDragged moves.
      active = circles.get(i);
      circles.get(i).show = true;
      break;
    }
  }

  
  pressedOnCircle = false;  
  for ( int i=0; i<circles.size(); i++) 
  {
    if (circles.get(i).isInside(mouseX, mouseY))
    pressedOnCircle = true;
  }
  
  // Controls lie below bottomLimit, so pressing them never starts a recording.
  if (  !pressedOnCircle && mouseY<linea.bottomLimit) 
  {
    samples.add( new Sample(44100*recTimeSec) );
    circles.add( new Circle( mouseX, mouseY) );
    LiveInput.startRec( samples.get( samples.size()-1 ) );
    isRec = true;
  }
  
  //cross
  if ( crossa1.isInsideCross(mouseX,mouseY) )
  {
     circles.clear(); 
     samples.clear(); 
  }

  //snapButtons
  if (snapButtonVe.isInside(mouseX, mouseY))
  snappx = !snappx;

  // Each press on a button flips its mode.
  if (snapButtonOr.isInside(mouseX, mouseY))
  snappy = !snappy;
 
}





public void mouseReleased() 
{  
  active = null;

  if (samples.size() > 0 && isRec) 
  {
    // Recordings are always appended, so the last sample is the one being recorded.
    LiveInput.stopRec(  samples.get( samples.size()-1));
  }
  isRec = false;

  for ( int i=0; i<circles.size(); i++) 
  {
    circles.get(i).show = false;
  }

}


public void mouseDragged() 
{
  if (active!=null) 
  {
    active.setPosition( mouseX, mouseY);
  }
  
  // Inside the slider, x lies between pos.x and pos.x+300, so l stays in 0–300.
  if(slider.isInside(mouseX,mouseY))
  slider.l = mouseX-slider.pos.x;
}




class Circle
{
  PVector pos;
  PVector dragOffset;
  int milliz;
  float diam;
  float rad;
  float r, g, b;
  int col, col1;
  boolean show;
  float cdiam;
  /**
   * Half of one column gap: with width 1200, columns are 125 px apart and the capture zone is 62.5
   * px on either side.
   */
  float snapx = (linea.maxx-linea.minx)/8/2;
  /**
   * Half of one row gap; the rows split the band from topLimit+10 to bottomLimit-10 into ten gaps.
   */
  float snapy = (((linea.bottomLimit-10)-(linea.topLimit+10))/10)/2;

  Circle(float x, float y) 
  {
    pos = new PVector(x, y);
    dragOffset = new PVector();
    diam = 35;
    rad = diam/2;
    show = false;
    r = 0;
    g = random(60, 125);
    b = random(40, 160);
    col = color(r, g, b);
    col1 = color(r+50, g+50, b+50);
  }

  public boolean isInside(float x, float y) 
  {
    boolean contains = dist(x,y,pos.x,pos.y) < rad ;
    // Every call overwrites the offset, including draw's hover test each frame, so setPosition
    // moves the circle by the mouse's displacement since the latest call.
    dragOffset = new PVector(x - pos.x, y - pos.y);
    return contains;
  }

  public void draw(float x, float y) 
  {
    if ( isInside(x, y) ) 
    {
      fill(col, 200);
    }
    else {
      fill(col1, 220);
    }
    pushStyle();
    strokeWeight(2);
    noStroke();
    // Each frame closes 8% of the gap to diam, so a 52.5 hit pulse decays back toward 35.
    cdiam=cdiam+(diam-cdiam)*0.08f;
    ellipse(pos.x, pos.y, cdiam, cdiam);


    //point in the middle
    if (show) 
    {
      fill(col);
      ellipse(pos.x, pos.y, 10, 10);
    }

    //mantain circle inside margins
    if (pos.x > width-rad)
    pos.x=width-rad;
    
    if (pos.x < 0)
    pos.x=0;
    
    if (pos.y> height-rad)
    pos.y=height-rad;
    
    if (pos.y < 0)
    pos.y=0;
    
    //snappity bounds
    if(snappx)
    {
        // Nine column lines (0 to 8); a centre within snapx of one is moved onto it.
        for (int i=0; i<9; i++)
        {
          if(pos.x>linea.minx+i*((linea.maxx-linea.minx)/8)-snapx && pos.x<linea.minx+i*((linea.maxx-linea.minx)/8)+snapx)
          pos.x=linea.minx+i*((linea.maxx-linea.minx)/8);
        }
    }
    
    if(snappy)
    {
        // Eleven row lines, matching those drawn by quartiy.
        for (int i=0; i< 11; i++)
        {
          if(pos.y>linea.topLimit+10+i*(((linea.bottomLimit-10)-(linea.topLimit+10))/10)-snapy && pos.y<linea.topLimit+10+i*(((linea.bottomLimit-10)-(linea.topLimit+10))/10)+snapy)
          pos.y=linea.topLimit+10+i*(((linea.bottomLimit-10)-(linea.topLimit+10))/10);
        }
    }
    
    
   
  };

  public void setPosition(float x, float y) 
  {
      pos.x = x-dragOffset.x;
      pos.y = y-dragOffset.y;  
  }
}

/**
 * With crozza true it draws a red X; otherwise it draws a disc of diameter cd.
 */
class Crossa
{
  PVector pos = new PVector();
  float r,d, cd; 
  float l;
  boolean crozza;
  
  Crossa(float x, float y, boolean crozza)
  {
      pos.x=x;
      pos.y=y;
      l=20;
      
      d=40;         
      r=d/2;
      cd=100;
      this.crozza=crozza;
  }
    
  public void display()
  {
   if(!crozza)
   {
     noStroke();
     fill(255,80,80);
     ellipse( pos.x,pos.y,cd,cd );
   }
   
   else
   {             
     noFill(); 
     stroke( 255,0,0 );
     strokeWeight(7);
     line(pos.x-l/2, pos.y-l/2, pos.x+l/2, pos.y+l/2);
     line(pos.x-l/2, pos.y+l/2, pos.x+l/2, pos.y-l/2);
   }
  
  }
  
  public void inflate()
  {
     // cos gives -1..1, so l swings between 13 and 25.
     l=(abs((cos(frameCount*0.06f))+3)*6)+1;
     r=(abs((cos(frameCount*0.02f))+3.5f)*6)+1;
     
     // Each call sets cd to its mirror about d: from 100 with d 40 it becomes -20, then 100 again.
     cd+=(d-cd)*2;
  }
   
  public boolean isInside(float x, float y)
  {
       // With cd 100, any circle centre within 50 px is deleted by draw().
       return dist(x,y,pos.x,pos.y)<cd/2;
  }
     
  public boolean isInsideCross(float x, float y)
  {
       // The X's clickable radius is its arm length l (20 at rest).
       return dist(x,y,pos.x,pos.y)<l;
  }  
  
}

class SnapButton
{
  PVector pos = new PVector();
  float r,d;
  float l=30;
  boolean orizz;
  
  SnapButton(float x, float y, boolean orizz)
  {
      pos.x=x;
      pos.y=y;
      
      d=20;         
      r=d/2;     
      this.orizz=orizz;
  }
    
  /**
   * Hovered buttons use the darker green; orizz picks a horizontal bar over a vertical one.
   */
  public void display(float mx, float my)
  {
   if(isInside(mx,my))
   {
        noStroke();
        fill(6,160,123);
        ellipse( pos.x,pos.y,d,d );
        stroke(6,160,123);
        strokeWeight(5);
        noFill();
        if(orizz)
        { 
         line(pos.x-l/2,pos.y,pos.x+l/2,pos.y);
        }
        else
        {
         line(pos.x,pos.y-l/2,pos.x,pos.y+l/2);
        }
   }
   
   else
   {             
          noStroke();
          fill(59,183,153);
          ellipse( pos.x,pos.y,d,d );
          stroke(59,183,153);
          strokeWeight(5);
          noFill();
          if(orizz)
        { 
         line(pos.x-l/2,pos.y,pos.x+l/2,pos.y);
        }
        else
        {
         line(pos.x,pos.y-l/2,pos.x,pos.y+l/2);
        }
   }
  
  }
  
  public void inflate()
  {
     
  }
   
  public boolean isInside(float x, float y)
  {
       // Hit radius is half of d, 10 px.
       return dist(x,y,pos.x,pos.y)<r;
  }  
  
}


class Slider
{
  PVector pos = new PVector();
  float l;
  boolean b;
  
  Slider(float x, float y)
  {
    pos.x=x;
    pos.y=y;
    l=150;
  }
  
  /**
   * A 300 px dark track is drawn first, then the filled length l over it.
   */
  public void display(float mx, float my)
  {
    noFill();
    stroke(10,57,45);
    strokeWeight(12);
    line(pos.x,pos.y,pos.x+300,pos.y);
    
    if(isInside(mx,my))
    {
      stroke(6,160,123);
      strokeWeight(12);
    }
    else
    {
      stroke(59,183,153);
      strokeWeight(12);
    }
    line(pos.x,pos.y,pos.x+l,pos.y);
  }

 
  public boolean isInside(float x, float y)
  {
    // The hit band extends 20 px above and below the track.
    if(x>pos.x && x<pos.x+300 && y>pos.y-20 && y<pos.y+20)
    b=true;
    else b=false;
    return b;
  }

  
  
}



class Linetime
{
  
  float topLimit;
  float bottomLimit;
  float x;
  float tempo1;
  float minx;
  float maxx;
  
        Linetime(float topLimit, float bottomLimit, float tempo1)
        {
          this.topLimit=topLimit;
          this.bottomLimit=bottomLimit;
          this.tempo1=tempo1;
          // Integer division: with width 1200 the playhead runs from 100 to 1100.
          minx=width/12;
          maxx=(width/12)*11;
          x=minx;
        }

   public void display()
{    
  noFill();
  noStroke();      
  line( x,topLimit,x,bottomLimit );
  
  strokeWeight(10);
  stroke(100);
  // Short ticks at each end of the band mark the playhead.
  line(x,topLimit,x,topLimit+5);
  line(x,bottomLimit,x,bottomLimit-5);
  
 
}
  
  public void moove()
  {
    x+=tempo1;
    // Past maxx the playhead wraps back to minx, looping the sequence.
    if(x>maxx)x=minx;
  } 
}

public void quartix()
{
   stroke(200);
   strokeWeight(1);  
   
   for(int i=0; i<9; i++)
   {
     // The same column positions that Circle.draw snaps to.
     line(linea.minx+i*((linea.maxx-linea.minx)/8),linea.topLimit+10,linea.minx+i*((linea.maxx-linea.minx)/8),linea.bottomLimit-10);
   }   
   
}
    
public void quartiy()
{
   stroke(200);
   strokeWeight(1);  
   
   for(int i=0; i<11; i++)
   {
     line(linea.minx,linea.topLimit+10+i*(((linea.bottomLimit-10)-(linea.topLimit+10))/10),linea.maxx,linea.topLimit+10+i*(((linea.bottomLimit-10)-(linea.topLimit+10))/10));
   }
   
}



public void stop() {
  // The Sonia engine is stopped before the applet shuts down.
  Sonia.stop();
  super.stop();
}

/**
 * Starts the sketch full-screen in present mode.
 */
static public void main(String args[]) {   PApplet.main(new String[] { "--present", "--bgcolor=#666666", "--stop-color=#cccccc", "protosound13" });   }



}
