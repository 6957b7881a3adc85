package com.ibm.coderally.api;

import com.ibm.coderally.api.ai.CheckpointAI;
import com.ibm.coderally.api.ai.OffTrackAI;
import com.ibm.coderally.api.ai.OpponentInProximityAI;
import com.ibm.coderally.api.ai.RaceStartAI;
import com.ibm.coderally.entity.Entity;
import com.ibm.coderally.entity.cars.Car;
import com.ibm.coderally.entity.obstacle.Obstacle;
import com.ibm.coderally.geo.CheckPoint;
import com.ibm.coderally.geo.Point;

public class DefaultCarAI extends AbstractCarListener
{
   public static final String copyrightStatement = "[Restricted Materials of IBM] - Use restricted, please refer to the \"SOURCE\n" +
      "COMPONENTS AND SAMPLE MATERIALS\" and the \"PROHIBITED USES\" terms and\n" +
      "conditions in the IBM International License Agreement for non warranted IBM\n" +
      "software (ILA).\n" +
      "\n" +
      "Code Rally\n" +
      "\n" +
      "\u00A9 Copyright IBM Corporation 2012.\n" +
      "\n" +
      "U.S. Government Users Restricted Rights:  Use, duplication or disclosure" +
      "restricted by GSA ADP Schedule Contract with IBM Corp.\n" +
      "From the ILA for non warranted IBM software:\n" +
      "\n" +
      "SOURCE COMPONENTS AND SAMPLE MATERIALS\n" +
      "\n" +
      "The Program may include some components in source code form (\"Source\n" +
      "Components\") and other materials identified as Sample Materials. Licensee\n" +
      "may copy and modify Source Components and Sample Materials for internal use\n" +
      "only provided such use is within the limits of the license rights under this\n" +
      "Agreement, provided however that Licensee may not alter or delete any\n" +
      "copyright information or notices contained in the Source Components or Sample\n" +
      "Materials. IBM provides the Source Components and Sample Materials without\n" +
      "obligation of support and \"AS IS\", WITH NO WARRANTY OF ANY KIND, EITHER\n" +
      "EXPRESS OR IMPLIED, INCLUDING THE WARRANTY OF TITLE, NON-INFRINGEMENT OR\n" +
      "NON-INTERFERENCE AND THE IMPLIED WARRANTIES AND CONDITIONS OF MERCHANTABILITY\n" +
      "AND FITNESS FOR A PARTICULAR PURPOSE.\n" +
      "\n" +
      "PROHIBITED USES\n" +
      "\n" +
      "Licensee may not use or authorize others to use the Program or any part of\n" +
      "the Program, alone or in combination with other products, in support of any\n" +
      "of the following High Risk Activities: design, construction, control, or\n" +
      "maintenance of nuclear facilities, mass transit systems, air traffic control\n" +
      "systems, weapons systems, or aircraft navigation or communications, or any\n" +
      "other activity where program failure could give rise to a material threat of\n" +
      "death or serious personal injury.\n" +
      "";


   /**
    * RACE is the starting mode. OFFTRACK lasts until the next checkpoint update. AVOID and ATTACK
    * are entered from proximity events, and in RACE mode onTimeStep re-aims toward the checkpoint
    * lane.
    */
   private enum RaceStrategy{ RACE, OFFTRACK, AVOID, ATTACK };

   private RaceStrategy strategy = RaceStrategy.RACE;
   Point prevPosition = null;
   
   private Entity attack = null;
   private Entity avoid  = null;
   
   
   @Override
   public void onRaceStart()
   {
      // onTimeStep reads prevPosition in RACE mode, so it has to be set before the first time step
      // runs.
      this.prevPosition = getCar().getPosition();
      
      RaceStartAI state = getCar().getAI().getStartAI();
      getCar().setBrakePercent(0);
      switch (state)
      {
         
      case AGGRESSIVE_START:
         getCar().setTarget(AIUtils.getClosestLane(getCar().getCheckpoint(), getCar().getPosition()));
         getCar().setAccelerationPercent(100);
         break;
      case FAST_START:
         getCar().setTarget(AIUtils.getAlternativeLane(getCar().getCheckpoint(), getCar().getPosition()));
         getCar().setAccelerationPercent(100);
         break;
      case SLOW_START:
         getCar().setTarget(AIUtils.getAlternativeLane(getCar().getCheckpoint(), getCar().getPosition()));
         getCar().setAccelerationPercent(50);
         break;
      default:
         throw new IllegalStateException("Unknown state: " + state);
      }
   }

   @Override
   public void onCheckpointUpdated(CheckPoint oldCheckpoint)
   {
      // While AVOID or ATTACK is active, a checkpoint change leaves the target alone. Only
      // OFFTRACK is cleared here, and it goes back to RACE.
      if (strategy == RaceStrategy.OFFTRACK)
         strategy = RaceStrategy.RACE;
      else if (strategy != RaceStrategy.RACE)
         return;
      
      CheckpointAI state = getCar().getAI().getCheckpointAI();
      
      getCar().setTarget(AIUtils.getClosestLane(getCar().getCheckpoint(), getCar().getPosition()));
      
      switch (state)
      {
      case ACCELERATE:
         getCar().setBrakePercent(0);
         getCar().setAccelerationPercent(100);
         break;

         // Overcompensate by 15%
      case OVERCOMPENSATE:
         AIUtils.recalculateHeading(getCar(), 0.85);
         break;

         // Undercompensate by 25%, a la Kenny Loggins
      case UNDERCOMPENSATE:
         AIUtils.recalculateHeading(getCar(), 1.33);
         break;
         
      default:
         throw new IllegalStateException("Unknown state: " + state);
      }
   }

   @Override
   public void onOffTrack()
   {
      OffTrackAI state = getCar().getAI().getOfftrackAI();
      switch (state)
      {
      // Get back on the track by accelerating towards the point ahead on the current checkpoint.
      case ACCELERATE:
         // Marking OFFTRACK lets the next checkpoint update restore RACE. The target is where the
         // current rotation meets the checkpoint.
         strategy = RaceStrategy.OFFTRACK;
         getCar().setTarget(getCar().getCheckpoint().getIntersectionPoint(getCar().getRotation(), getCar().getPosition()));
         AIUtils.recalculateHeading(getCar(), 0.75);
         break;
         
         // Get back on the track by braking and not accelerating until the car has slowed down.
      case STOP_AND_REALIGN:
         strategy = RaceStrategy.OFFTRACK;
         getCar().setBrakePercent(100);
         getCar().setAccelerationPercent(0);
         getCar().setTarget(getCar().getCheckpoint().getIntersectionPoint(getCar().getRotation(), getCar().getPosition()));
         break;
         
         // Ignore being off-track.  This isn't a very good strategy.
      case IGNORE:
         break;

      default:
         throw new IllegalStateException("Unknown state: " + state);
      }
   }

   @Override
   public void onCarCollision(Car other)
   {
      // Hitting the car being attacked ends the attack. A collision during OFFTRACK, AVOID, or an
      // attack on a different car is ignored.
      if (strategy == RaceStrategy.ATTACK && attack == other)
         strategy = RaceStrategy.RACE;
      else if (strategy != RaceStrategy.RACE)
         return;
      
      // When both cars aim at the same point, one switches lanes so they stop converging on it.
      if (getCar().getTarget().equals(other.getTarget()))
      {
         getCar().setTarget(AIUtils.getAlternativeLane(getCar().getCheckpoint(), getCar().getPosition()));
      }
      AIUtils.recalculateHeading(getCar());
      getCar().setAccelerationPercent(100);
      getCar().setBrakePercent(0);
   }

   @Override
   public void onOpponentInProximity(final Car car)
   {
      OpponentInProximityAI state = getCar().getAI().getOpponentAI();
      switch (state)
      {
      
         // Avoid the other car by finding a direction that is most aligned with your current trajectory and
         // the back of the closest checkpoint.  The chances of hitting the other car by going to the end or
         // the beginning of the checkpoint is slim given the size of the checkpoint, and the most
         // direct path will usually text the other car coming at you.
      case AVOID:
         // A nearby opponent replaces whatever mode was active, including an ongoing attack.
         strategy =  RaceStrategy.AVOID;
         setAvoidEntity(car);

         getCar().setTarget(avoidTarget(car));
         AIUtils.recalculateHeading(getCar(), 0.25);
         break;
         
         // Ignore the other car a la Thomas Anderson.  Just because you are ignoring the other
         // car doesn't mean that you are ignoring the checkpoint and the lane on the track.
         // If you are far ahead of the other car, the other car will not matter in the AI
         // processing mainly because the distance squared calculation will take care of this.
         // However, if you are in second place, then car in first place will create an "AVOID"
         // proximity calculation.
      case IGNORE:
         break;

         // Move to the other lane when the other car is ahead in the same lane.
      case MOVE_ALONGSIDE:

         // Check to see that the other car is ahead, and that we are targeting the same lane in that checkpoint.
         if (AIUtils.isCarAhead(getTrack(), car, getCar()) && getCar().getTarget().equals(car.getTarget()))
            getCar().setTarget(AIUtils.getAlternativeLane(getCar().getCheckpoint(), getCar().getPosition()));

         break;

         // Attack the other car by ramming them from behind to create out-of-control spins.  Sometimes it
         // is just fun to play nasty.  This also follows the strategy that maybe the other card's driver
         // will follow too closely behind your car, causing him to lose control.
      case ATTACK:
          // Check that the other car is directly in front of our car
          if (AIUtils.isCarAhead(getTrack(), car, getCar()))
          {
             getCar().setTarget(car.getTarget());
             getCar().setAccelerationPercent(100);
             getCar().setBrakePercent(0);
             strategy = RaceStrategy.ATTACK;
             setAttackEntity(car);
          }
         break;
         
      default:
         throw new IllegalStateException("Unknown state: " + state);
      }
   }

   private Point avoidTarget(Entity entity)
   {
      // The avoidance strategy:
      //   Determine which is closer to the entity: the beginning or the end of the checkpoint.
      //   Get the heading to that point, and if twice that heading is less than the heading
      //   to the other point, then go for the closest point.  Otherwise, go to the
      //   second point.
      //   TODO: Use simple geometry to find the direct path to the easiest corner to avoid.
      Point target;
      final CheckPoint checkPoint = getCar().getCheckpoint();
      // Squared distances give the same ordering as real distances without a square root. On a
      // tie, the else branch treats the start point as the nearer one.
      if (checkPoint.getEnd().getDistanceSquared(entity.getPosition()) <
            checkPoint.getStart().getDistanceSquared(entity.getPosition()))
      {
         // The point nearer the entity is taken only if its heading is under half the heading to
         // the other point. For example, headings of 10 and 30 give 20 < 30, so the nearer point
         // is chosen. Headings of 20 and 30 give 40 > 30, so the farther point is chosen.
         if (2.0*getCar().calculateHeading(checkPoint.getEnd()) <
               getCar().calculateHeading(checkPoint.getStart()))
            target = checkPoint.getEnd();
         else
            target = checkPoint.getStart();
      }
      else
      {
         if (2.0*getCar().calculateHeading(checkPoint.getStart()) <
               getCar().calculateHeading(checkPoint.getEnd()))
            target = checkPoint.getStart();
         else
            target = checkPoint.getEnd();
      }
      return target;
   }

   @Override
   public void onObstacleInProximity(final Obstacle obstacle)
   {
      // An obstacle overrides every other mode, including ATTACK and OFFTRACK, with no check of
      // the current strategy.
      strategy = RaceStrategy.AVOID;
      setAvoidEntity(obstacle);
      // avoid was just set to the obstacle by setAvoidEntity.
      getCar().setTarget(avoidTarget(avoid));
      AIUtils.recalculateHeading(getCar(), 0.5);
   }

   @Override
   public void onTimeStep()
   {
      switch (strategy)
      {
      case RACE:
         // The heading is recalculated when the car has moved away from its target since the last
         // step, or has barely moved. A squared distance under 0.1 is a move of about 0.32 units
         // or less.
         if ((prevPosition.getDistanceSquared(getCar().getTarget()) < getCar().getPosition().getDistanceSquared(getCar().getTarget()) ||
             (prevPosition.getDistanceSquared(getCar().getPosition()) < 0.1f)))
         {
            AIUtils.recalculateHeading(getCar());
         }
         break;
         
      case OFFTRACK:
         // If we are braking until we come to a dead stop, then keep track of whether the
         // velocity is below a threshold to recalculate the target heading.
         if (getCar().getAI().getOfftrackAI() == OffTrackAI.STOP_AND_REALIGN)
         {
            // Only once the value from getVelocity().normalize() drops below 5 is the car
            // re-aimed and driven on. Until then it keeps braking.
            if (getCar().getVelocity().normalize() < 5.0F)
            {
               AIUtils.recalculateHeading(getCar());
               getCar().setBrakePercent(0);
               getCar().setAccelerationPercent(100);
            }
         }
         break;
         
      case AVOID:
         // The avoid point is recomputed every step because the car and the avoided entity both
         // move.
         getCar().setTarget(avoidTarget(avoid));
         AIUtils.recalculateHeading(getCar(), 0.5);
         break;
         
      case ATTACK:
         // ATTACK is only entered together with setAttackEntity, so attack is non-null here. The
         // target follows the other car's live position.
         getCar().setTarget(attack.getPosition());
         AIUtils.recalculateHeading(getCar());
         break;
         
      default:
         break;
         
      }
      // This is updated after the switch so the RACE check on the next step compares against this
      // step's position.
      this.prevPosition = getCar().getPosition();
   }
   
   /**
    * These setters keep at most one of attack and avoid non-null, matching the current mode.
    */
   private void setAvoidEntity(Entity e)
   {
      attack = null;
      avoid  = e;
   }
   private void setAttackEntity(Entity e)
   {
      attack = e;
      avoid  = null;
   }
}
